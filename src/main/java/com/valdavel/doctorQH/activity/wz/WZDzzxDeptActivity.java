/*
 * Lists the consultation doctors of one department, whose id arrives as the "dept_id" extra, and
 * lets the user follow or unfollow each doctor. onCreate reads token and user_id from shared
 * preferences and sets up a ListView with an empty view and a WZDoctorAdapter. It wires the search
 * box the same way the department grid screen does, then calls getDeptDoctorData. That method
 * posts request code M_35001 through Ion. The callback either fills the adapter or clears it and
 * passes an error text to errorHandler, which shows the text in an alert. Tapping a doctor opens
 * WZYsjjActivity with the doctor as a Parcelable. Follow changes go through addConcerned and
 * removeConcerned and update the doctor's is_concern in place.
 */
package com.valdavel.doctorQH.activity.wz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.adapter.WZDoctorAdapter;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WZDzzxDeptActivity extends WZBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private InputMethodManager imm;
    private SearchView searchView;
    private String search;

    private String deptId;
    private ListView listView;
    private WZDoctorAdapter adapter;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private Dialog loadDialog;
    private SharedPreferences prefs;
    private String token;
    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        initActionBar();
        setContentView(R.layout.activity_wz_dept);

        // Both values are read from this app's preferences file and may be null if they were never
        // stored. They are put into the request as they are.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        // Null when the intent has no such extra; the request then sends the text "null" as
        // dept_code, because "" + deptId concatenates.
        deptId = getIntent().getStringExtra("dept_id");

        listView = (ListView) findViewById(R.id.list_view);
        // The empty view is added to the list's parent by hand, because setEmptyView only switches
        // its visibility and does not attach it. The text starts visible and the spinner hidden.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // Starts with an empty list, so the empty view shows until the request returns.
        adapter = new WZDoctorAdapter(this, new ArrayList<RomateClinicDoctor2>());
        adapter.setOnWZDoctorClickListner(new WZDoctorAdapter.OnWZDoctorClickListener() {
            @Override
            public void onTextButtonClick(View view, RomateClinicDoctor2 doctor, int position) {

            }

            @Override
            public void onVideoButtonClick(View view, RomateClinicDoctor2 doctor, int position) {

            }

            @Override
            public void onConcernedButtonClick(View view, final RomateClinicDoctor2 doctor, final int flag_position, boolean is_un_care) {
                // When is_un_care is set, the tap removes the follow. On success is_concern is
                // cleared to "" and the list is redrawn so the row shows as not followed.
                if (is_un_care) {
                    removeConcerned(doctor, new CallBack() {
                        @Override
                        public void callback(Object data) {
                            try {
                                // The callback data is turned into text with String.valueOf and
                                // parsed as SimpleResult. Result 1 means success; any other value
                                // shows the server's message after a fixed prefix. A parse failure
                                // is caught and shows the fixed prefix alone.
                                SimpleResult result = new Gson().fromJson(String.valueOf(data),
                                        new TypeToken<SimpleResult>() {
                                        }.getType());
                                if (result.result == 1) {
                                    doctor.is_concern = "";
                                    adapter.notifyDataSetChanged();
                                    showToast("取消关注成功！");
                                } else {
                                    showToast("取消关注失败！" + result.message);
                                }
                            } catch (Exception e) {
                                showToast("取消关注失败！");
                            }
                        }
                    });
                } else {
                    addConcerned(doctor, new CallBack() {
                        @Override
                        public void callback(Object data) {
                            try {
                                SimpleResult result = new Gson().fromJson(String.valueOf(data),
                                        new TypeToken<SimpleResult>() {
                                        }.getType());
                                if (result.result == 1) {
                                    // Sets the same field that the unfollow path clears, so
                                    // notifyDataSetChanged redraws the row as followed.
                                    doctor.is_concern = "1";
                                    adapter.notifyDataSetChanged();
                                    showToast("添加关注成功！");
                                } else {
                                    showToast("添加关注失败！" + result.message);
                                }
                            } catch (Exception e) {
                                showToast("添加关注失败！");
                            }
                        }
                    });
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setQueryHint("搜索医生");
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                View v = getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Like the grid screen, this sends the stored trimmed text and opens the doctor
                // search screen rather than filtering this list.
                searchWZDoctor(search);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search = newText.trim();
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                View v = getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                search = null;
                searchWZDoctor(null);
                return true;
            }
        });

        // Created before the first request because getDeptDoctorData shows it straight away and
        // every callback outcome dismisses it.
        loadDialog = DoctorUtil.getLoadDialog(WZDzzxDeptActivity.this, null);
        getDeptDoctorData(deptId);
    }

    /**
     * Same custom bar set-up as the department grid, but using the back-and-text layout and a
     * different title.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View headerView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(headerView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar) headerView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView title = (TextView) headerView.findViewById(R.id.title_text);
        title.setText("咨询医生");
    }

    /**
     * Overrides the base screen's cancel handler to close this screen without an exit animation.
     */
    @Override
    public void onCancelEvent(View cancel) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Reads the item back from the list's own adapter at the clicked position. That
        // RecyclerClinic object travels to WZYsjjActivity as a Parcelable under "doctor".
        RomateClinicDoctor2 doctor = (RomateClinicDoctor2) adapterView.getAdapter().getItem(i);
        Bundle b = new Bundle();
        b.putParcelable("doctor", doctor);
        gotoActivity(WZYsjjActivity.class, b);
    }

    private void searchWZDoctor(String searchKey) {
        Bundle b = new Bundle();
        if (searchKey != null)
            b.putString("search_key", searchKey);
        gotoActivity(WZChooseDoctorActivity.class, b);
    }

    private void gotoActivity(Class clazz, Bundle extras) {
        Intent i = new Intent(this, clazz);
        if (extras != null)
            i.putExtras(extras);
        i.setPackage(getPackageName());
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Starts from the app's default JSON parameters, then adds the department, filter and
     * credential fields. It posts them as the form fields bs_code and reqData to WZ_URL with a
     * 12000 ms timeout and reads the reply as a raw stream.
     */
    private void getDeptDoctorData(String deptId) {
        loadDialog.show();
        JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
        reqData.addProperty("dept_code", "" + deptId);
        reqData.addProperty("is_concern", "");
        reqData.addProperty("is_app_data", "2");
        reqData.addProperty("user_id", userId);
        reqData.addProperty("token", token);

        Ion.with(this)
                .load(ApplicationConst.WZ_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "M_35001")
                .setBodyParameter("reqData", reqData.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // The dialog is dismissed first, whatever the outcome.
                        loadDialog.dismiss();
                        // A transport error clears the list and queues the network message for the
                        // alert.
                        if (e != null) {
                            clearList();
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            try {
                                // The whole stream is read into a string and logged before
                                // parsing.
                                String resultString = DoctorUtil.streamToString(result);
                                LogUtil.e("M_35001", "resultString:" + resultString);
                                Result ret = gson.fromJson(resultString, new TypeToken<Result>() {
                                }.getType());
                                // Only result 1 counts as success. A success whose data_list is
                                // missing or empty just clears the list so the empty view shows,
                                // with no alert.
                                if (ret.result == 1) {
                                    if (ret != null && ret.data_list != null && ret.data_list.size() > 0) {
                                        adapter.setData(ret.data_list);
                                    } else {
                                        clearList();
                                    }
                                } else {
                                    clearList();
                                    Message msg = new Message();
                                    // The server's result code goes into msg.what, but
                                    // errorHandler reads only msg.obj, so the code does not change
                                    // what the alert shows.
                                    msg.what = ret.result;
                                    msg.obj = ret.message;
                                    errorHandler.sendMessage(msg);
                                }
                            } catch (JsonSyntaxException e1) {
                                clearList();
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                clearList();
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msg);
                            } catch (Exception e1) {
                                clearList();
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据异常";
                                errorHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Every failure path calls this before its alert, by passing null to the adapter's setData.
     */
    private void clearList() {
        adapter.setData(null);
    }

    /**
     * Created as a field initializer, so it binds to the looper of the thread that builds the
     * activity, which is the main thread. handleMessage therefore runs on the UI thread no matter
     * which thread posted the message.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Resets the empty view to show its text and hide the spinner before the alert opens.
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String errorMessage = (String) msg.obj;
            // The alert text comes only from msg.obj; the confirm button just cancels the dialog.
            new SweetAlertDialog(WZDzzxDeptActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(errorMessage)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /**
     * A plain list adapter over Doctor objects. setData turns null into a new empty list, so
     * getCount never runs on null. getView reuses convertView when one is offered, looks up each
     * text view by id on every call, and writes each field with "" +, so a null field shows as
     * "null".
     */
    class MytjAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Doctor> data;
        private Context context;

        public MytjAdapter(Context context, List<Doctor> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Doctor> data) {
            this.data = (data == null ? new ArrayList<Doctor>() : data);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Doctor item = data.get(position);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.activity_wz_lszxys_list_item, null);

            TextView textview = (TextView) convertView.findViewById(R.id.name);
            textview.setText("" + item.name);

            textview = (TextView) convertView.findViewById(R.id.haoping);
            textview.setText("" + item.haoping);

            textview = (TextView) convertView.findViewById(R.id.title);
            textview.setText("" + item.title);

            textview = (TextView) convertView.findViewById(R.id.title2);
            textview.setText("" + item.title2);

            textview = (TextView) convertView.findViewById(R.id.description);
            textview.setText("" + item.description);

            textview = (TextView) convertView.findViewById(R.id.price);
            textview.setText("" + item.price);

            textview = (TextView) convertView.findViewById(R.id.sale);
            textview.setText("" + item.sale);

            return convertView;
        }

    }

    /**
     * Holds display text for MytjAdapter rows. Every value is a string except avatarId, which
     * starts at -1.
     */
    class Doctor {
        public int avatarId = -1;

        public String avatar;
        public String doctorId;
        public String hosCode;
        public String hosName;
        public String name;
        public String description;
        public String haoping;
        public String title;
        public String title2;
        public String price;
        public String sale;

        public String onLine;
    }

    /**
     * Gson fills these by field name from the M_35001 reply: result is the status code checked
     * against 1, message is the server text sent to the alert, and data_list holds the doctors
     * given to the adapter.
     */
    private class Result {
        public int result;
        public String message;
        public ArrayList<RomateClinicDoctor2> data_list;
    }
}
