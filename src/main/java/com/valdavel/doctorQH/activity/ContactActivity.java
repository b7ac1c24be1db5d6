/*
 * Lists the family members tied to the stored identyId and lets one be deleted after a
 * confirmation. onCreate reads identyId and token from private preferences, sets up a list whose
 * empty view starts as a spinner, and requests the members. The response is parsed with Gson and
 * appended to the list that FamilyInfoAdapter shares by reference. The adapter masks ID and phone
 * digits and calls back onButtonClickListner, which posts a delete request and drops the row on
 * success. Failures from both requests go through errorHandler, which switches the empty view to
 * its message and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ContactActivity extends BaseAppCompatActivity implements CustomButtonListener<FamilyInfo> {

    private ListView listView;
    private ProgressBar empty_progress;
    private TextView empty_text;
    private View empty_view;

    private SharedPreferences prefs;
    /**
     * The same instance is handed to the adapter, so adding to or removing from it and then
     * calling notifyDataSetChanged is how rows change.
     */
    private ArrayList<FamilyInfo> familyInfos;
    private FamilyInfoAdapter leftAdapter;
    /**
     * Either value may be null if never stored; Gson's addProperty then sends a JSON null for it.
     */
    private String identy_id;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_cost);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        initActionBar();
        // Inflated without a parent, so it must be added to the list's parent below before
        // setEmptyView can show it.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.choose_list_left);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        // The ListView shows this view only while the adapter is empty and hides it once rows
        // exist, so the spinner and text below matter only for an empty list.
        listView.setEmptyView(empty_view);
        // Loading state: spinner shown, message hidden until showEmptyContent swaps them.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        familyInfos = new ArrayList<>();
        leftAdapter = new FamilyInfoAdapter(this, familyInfos);
        leftAdapter.setCustomButtonListener(this);
        listView.setAdapter(leftAdapter);
        // The list is fetched only here, once per activity creation.
        getFamilyInfo();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_add_bar, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) customView.findViewById(R.id.title_text);
        title_text.setText("家庭成员");
    }

    /**
     * Opens AddFamilyActivity as a plain start, not for a result, with the transition animation
     * turned off.
     */
    public void onConfirmEvent(View view) {
        Intent addFamilyIntent = new Intent(this, AddFamilyActivity.class);
        startActivity(addFamilyIntent);
        this.overridePendingTransition(0, 0);
    }

    public void onCancelEvent(View view) {
        // The cancelled result is set before finish so a caller started for a result receives it.
        setResult(RESULT_CANCELED);
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Switches the empty view from spinner to the "empty" message; it is visible only when the
     * list has no rows.
     */
    private void showEmptyContent() {
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        empty_text.setText("获取家庭成员为空");
    }

    //获取家庭成员
    private void getFamilyInfo() {
        JsonObject jsonObject1 = DoctorUtil.getHttpDefaultJsonParam(ContactActivity.this);
        jsonObject1.addProperty("identy_id", identy_id);
        jsonObject1.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", jsonObject1, "S_03010", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object message) {
                // Failures are routed through errorHandler, whose dialog and view changes need the
                // thread it was created on.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = message;
                errorHandler.sendMessage(msg);
            }

            public void onReturnString(String response) {
                HttpRequestResult<FamilyInfo> httpRequestResult = new Gson().fromJson(response, new TypeToken<HttpRequestResult<FamilyInfo>>() {
                }.getType());
                if (httpRequestResult != null) {
                    if (httpRequestResult.result == 1) {
                        // A result of 1 with no data counts as an empty list, not an error.
                        if (httpRequestResult.data_list == null || httpRequestResult.data_list.size() <= 0) {
                            showEmptyContent();
                        } else {
                            familyInfos.addAll(httpRequestResult.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Reuses the error path; a blank server message becomes the generic
                        // failure text.
                        error(TextUtils.isEmpty(httpRequestResult.message) ? "失败" : httpRequestResult.message);
                    }
                } else {
                    // An unparseable or empty body shows the empty message without an error
                    // dialog.
                    showEmptyContent();
                }
            }
        });
    }

    //删除家庭成员
    @Override
    public void onButtonClickListner(final FamilyInfo model) {
        JsonObject jsonObject6 = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject6.addProperty("user_id", identy_id);
        // The member is identified by its identyId, the same field shown masked in the row.
        jsonObject6.addProperty("member_id", model.identyId);
        jsonObject6.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", jsonObject6, "S_03022", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object message) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = message;
                errorHandler.sendMessage(msg);
            }

            public void onReturnString(String response) {
                HttpRequestResult<FamilyInfo> httpRequestResult = new Gson().fromJson(response, new TypeToken<HttpRequestResult<FamilyInfo>>() {
                }.getType());
                if (httpRequestResult == null) {
                    error("失败");
                    return;
                }
                if (httpRequestResult.result == 1) {
                    Toast.makeText(ContactActivity.this, "家庭成员删除成功!", Toast.LENGTH_SHORT).show();
                    // Removes the first element equal to model; model is the instance the adapter
                    // took from this same list.
                    familyInfos.remove(model);
                    leftAdapter.notifyDataSetChanged();
                    // When the last member is removed, the empty view reappears and is switched to
                    // the empty message.
                    if (familyInfos.size() == 0) {
                        showEmptyContent();
                    }
                } else {
                    Message msg = new Message();
                    // The server's result code is carried along, but errorHandler reads only the
                    // message text.
                    msg.what = httpRequestResult.result;
                    msg.obj = TextUtils.isEmpty(httpRequestResult.message) ? "失败" : httpRequestResult.message;
                    errorHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onCancelClickListner(FamilyInfo model) {

    }

    /**
     * Adapter over the activity's list; the confirm dialog on each row's delete icon reports the
     * chosen member through buttonListener.
     */
    class FamilyInfoAdapter extends BaseAdapter {

        private Context mContext;
        private ViewHolder holder;
        private LayoutInflater inflater;
        private ArrayList<FamilyInfo> hospitals;
        CustomButtonListener<FamilyInfo> buttonListener;

        public FamilyInfoAdapter(Context context, ArrayList<FamilyInfo> hospitals) {
            this.mContext = context;
            this.hospitals = hospitals;
            this.inflater = LayoutInflater.from(this.mContext);
        }

        public void setCustomButtonListener(CustomButtonListener<FamilyInfo> busListener) {
            buttonListener = busListener;
        }

        @Override
        public int getCount() {
            return hospitals.size();
        }

        @Override
        public FamilyInfo getItem(int position) {
            return hospitals.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift after a deletion.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is built each call but is replaced by the tagged one when a view is
            // recycled.
            holder = new ViewHolder();
            final FamilyInfo model = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mycontact_list_item, parent, false);
                holder.mycontact_name = (TextView) convertView.findViewById(R.id.mycontact_name);
                holder.mycontact_sex = (TextView) convertView.findViewById(R.id.mycontact_sex);
                holder.mycontact_age = (TextView) convertView.findViewById(R.id.mycontact_age);
                holder.mycontact_CardNum = (TextView) convertView.findViewById(R.id.mycontact_CardNum);
                holder.mycontact_phone = (TextView) convertView.findViewById(R.id.mycontact_phone);
                holder.delete = (ImageView) convertView.findViewById(R.id.mycontact_delete);
                holder.avatar = (ImageView) convertView.findViewById(R.id.mycontact_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mycontact_name.setText(model.name);
            holder.mycontact_sex.setText(model.sex);
            // Any sex value other than the exact male string, including null, gets the female
            // avatar.
            if (TextUtils.equals(model.sex, "男性")) {
                holder.avatar.setImageResource(R.drawable.male);
            } else {//女
                holder.avatar.setImageResource(R.drawable.female);
            }
            //证件号和电话只显示首尾几位,中间用*代替
            holder.mycontact_CardNum.setText("身份证: " +
                    model.identyId.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
            // An age of 0 is treated as unknown and hides the field.
            if (model.age != 0) {
                holder.mycontact_age.setVisibility(View.VISIBLE);
                holder.mycontact_age.setText(model.age + "岁");
            } else {
                holder.mycontact_age.setVisibility(View.GONE);
            }
            holder.mycontact_phone.setText("电话: " +
                    model.phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*"));

            // Set on every bind so a recycled row's icon acts on the member now shown, not the one
            // it was first built for.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentText("是否删除该家庭成员?")
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    // Without a listener the confirmation just closes and nothing
                                    // is deleted.
                                    if (buttonListener != null) {
                                        buttonListener.onButtonClickListner(model);
                                    }
                                }
                            })
                            .setCancelText("取消")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView mycontact_name;
            public TextView mycontact_sex;
            public TextView mycontact_age;
            public TextView mycontact_CardNum;
            public TextView mycontact_phone;
            public ImageView delete;
            public ImageView avatar;
        }
    }

    /**
     * Created with no Looper argument while the activity is constructed, so messages run on that
     * thread, normally the main one.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Also runs when rows exist; then the empty view stays hidden and only the dialog is
            // seen.
            showEmptyContent();
            // Cast assumes every sender puts a String in obj, as the request callbacks here do.
            final String message = (String) msg.obj;
            new SweetAlertDialog(ContactActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    };
}
