/*
 * Shows the online consultation home page. A header with an image banner, shortcut buttons and a
 * search box sits above a list of recommended doctors, loaded once in onCreate through request
 * M_35001. Session values come from the inherited prefs, and the request helper, message helpers,
 * imm and errorHandler are inherited as well. Each row is drawn by WZDoctorAdapter, whose follow
 * button toggles a doctor's is_concern flag through addConcerned or removeConcerned and then
 * redraws the list. Tapping a row or a shortcut, or submitting or closing the search, opens
 * another screen through gotoActivity, which starts it as a new task with no transition.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.adapter.WZDoctorAdapter;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.model.RomateClinicDoctor;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.flyco.banner.transform.ZoomOutSlideTransformer;
import com.flyco.banner.widget.Banner.SimpleImageBanner;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class WZMainActivity extends WZBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView;
    private WZDoctorAdapter adapter;

    private LayoutInflater inflater;
    private ProgressBar empty_progress;
    private TextView empty_text;
    private View empty_view;
    private View headerView;

    private String userId;
    /**
     * Read once in onCreate and sent with the doctor-list request.
     */
    private String token;
    private String identyId;

    private SearchView searchView;
    /**
     * The trimmed text of the search box, updated on every keystroke. It is null until something
     * is typed and is reset to null when the box is closed.
     */
    private String search;

    private View btnDzzx;
    private View btnWdtw;
    private View btnWdzxys;
    private View mxDoctorMore;

    private SimpleImageBanner sib;
    /**
     * Drawable ids the banner shows, in display order.
     */
    private List<Integer> imageIdList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wz_main);

        identyId = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);

        initActionBar();

        inflater = LayoutInflater.from(this);

        //初始化ListView
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        headerView = inflater.inflate(R.layout.activity_wz_main_header, null);
        // The header is added before setAdapter, which older ListView versions require. It also
        // shifts every item position by one, which onItemClick handles.
        listView.addHeaderView(headerView);

        // Starts with an empty list; getMXDoctorData fills it or clears it.
        adapter = new WZDoctorAdapter(this, new ArrayList<RomateClinicDoctor2>());
        adapter.setOnWZDoctorClickListner(new WZDoctorAdapter.OnWZDoctorClickListener() {
            @Override
            public void onConcernedButtonClick(View button, final RomateClinicDoctor2 doctor, int index, boolean isConcerned) {
                // isConcerned picks the direction: a followed doctor is unfollowed and an
                // unfollowed one is followed. The local flag changes only after a reply with
                // result 1. A reply that fails to decode shows a failure toast and changes nothing.
                if (isConcerned) {
                    removeConcerned(doctor, new CallBack() {
                        @Override
                        public void callback(Object obj) {
                            try {
                                Gson gson = new Gson();
                                SimpleResult result = gson.fromJson(String.valueOf(obj), new TypeToken<SimpleResult>() {
                                }.getType());
                                if (result.result == 1) {
                                    // The flag is cleared locally and the list is redrawn so the
                                    // row shows the new state without reloading.
                                    doctor.is_concern = "";
                                    adapter.notifyDataSetChanged();
                                    showToast("取消关注成功！");
                                } else {
                                    showToast("取消关注失败！" + result.message);
                                }
                            } catch (Exception ex) {
                                showToast("取消关注失败！");
                            }
                        }
                    });
                } else {
                    addConcerned(doctor, new CallBack() {
                        @Override
                        public void callback(Object obj) {
                            try {
                                Gson gson = new Gson();
                                SimpleResult result = gson.fromJson(String.valueOf(obj), new TypeToken<SimpleResult>() {
                                }.getType());
                                if (result.result == 1) {
                                    // Set to "1" locally after the server accepts, then the list
                                    // is redrawn.
                                    doctor.is_concern = "1";
                                    adapter.notifyDataSetChanged();
                                    showToast("添加关注成功！");
                                } else {
                                    showToast("添加关注失败！" + result.message);
                                }
                            } catch (Exception ex) {
                                showToast("添加关注失败！");
                            }
                        }
                    });
                }
            }

            // The text and video buttons have empty handlers, so tapping them does nothing on this
            // screen.
            @Override
            public void onTextButtonClick(View button, final RomateClinicDoctor2 doctor, int index) {
            }

            @Override
            public void onVideoButtonClick(View button, final RomateClinicDoctor2 doctor, int index) {
            }
        });
        listView.setAdapter(adapter);

        // Inflated with the text showing and the progress bar hidden.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);

        sib = (SimpleImageBanner) headerView.findViewById(R.id.sib_the_most_comlex_usage);
        imageIdList = new ArrayList<>();
        imageIdList.add(R.drawable.wz_page_01);
        imageIdList.add(R.drawable.wz_page_02);
        // The banner slides between the two images with a zoom-out transform and starts scrolling
        // on its own.
        sib.setSource(imageIdList)
                .setTransformerClass(ZoomOutSlideTransformer.class)
                .startScroll();

        btnDzzx = headerView.findViewById(R.id.btn_dzzx);
        btnDzzx.setOnClickListener(this);
        btnWdtw = headerView.findViewById(R.id.btn_wdtw);
        btnWdtw.setOnClickListener(this);
        btnWdzxys = headerView.findViewById(R.id.btn_wdzxys);
        btnWdzxys.setOnClickListener(this);
        mxDoctorMore = headerView.findViewById(R.id.mx_doctor_more);
        mxDoctorMore.setOnClickListener(this);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setQueryHint("输入姓名查找医生");
        // Keeps the box expanded but unfocused so it is visible without raising the keyboard.
        // onResume repeats this each time the screen returns.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Hides the keyboard only when some view holds focus, since a window token is
                // needed.
                View view = WZMainActivity.this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Uses the trimmed text kept by onQueryTextChange rather than s, so leading and
                // trailing spaces never reach the search screen.
                searchWZDoctor(search);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search = s.trim();
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                View view = WZMainActivity.this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Closing clears the key and still opens the doctor chooser, which then gets no
                // search_key extra.
                search = null;
                searchWZDoctor(search);
                return true;
            }
        });

        // null adds no s_text, so the first load asks only for recommended doctors.
        getMXDoctorData(null);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) getLayoutInflater();
        View v = inflator.inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, lp);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        TextView tvTitle = (TextView) v.findViewById(R.id.title_text);
        tvTitle.setText("在线问诊");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on every return to reset the search box to expanded, unfocused and
        // keyboard-free.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
    }

    @Override
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the header-wrapping adapter, so position counts the header row
        // and getItem maps it back to the right doctor. The doctor is passed as a Parcelable under
        // "doctor".
        RomateClinicDoctor2 doctor = (RomateClinicDoctor2) parent.getAdapter().getItem(position);
        if (doctor == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable("doctor", doctor);
        gotoActivity(WZYsjjActivity.class, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dzzx:
                gotoActivity(WZDzzxActivity.class, null);
                break;
            case R.id.btn_wdtw:
                gotoActivity(WZHistoryVisitActivity.class, null);
                break;
            case R.id.btn_wdzxys:
                gotoActivity(WZWdzxysActivity.class, null);
                break;
            case R.id.mx_doctor_more:
                gotoActivity(WZChooseDoctorActivity.class, null);
                break;
        }
    }

    /**
     * extras may be null. setPackage limits the intent to this app, FLAG_ACTIVITY_NEW_TASK is set
     * on every launch, and overridePendingTransition(0, 0) removes the animation.
     */
    private void gotoActivity(Class cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setPackage(this.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * A null key opens WZChooseDoctorActivity with an empty bundle. That is the same screen the
     * "more" link opens, which passes no extras at all.
     */
    private void searchWZDoctor(String search_key) {
        Bundle extra = new Bundle();
        if (search_key != null) {
            extra.putString("search_key", search_key);
        }
        gotoActivity(WZChooseDoctorActivity.class, extra);
    }

    /**
     * Builds the M_35001 request and replaces the list with the reply. Every failure path empties
     * the list first, so stale rows never stay beside an error.
     */
    private void getMXDoctorData(String s_text) {
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        // s_text is added only when it has text. For example, both null and "" send no search
        // filter.
        if (!TextUtils.isEmpty(s_text))
            object.addProperty("s_text", s_text);
        // Fixed filter values sent on every call; only s_text varies.
        object.addProperty("reco_doc", "1");
        object.addProperty("is_concern", "");
        object.addProperty("is_app_data", "2");
        object.addProperty("user_id", userId);
        object.addProperty("token", token);
        LogUtil.e("M_35001", "object:" + object);

        httpRequest(ApplicationConst.WZ_URL, object, "M_35001", new HttpRequestCallBackShowDialog(this) {
            @Override
            public void error(Object obj) {
                // A request error clears the list and shows the error object through the inherited
                // showMessage.
                clearList();
                showMessage(obj);
            }

            @Override
            public void onReturnString(String result) {
                LogUtil.e("M_35001", "resultString:" + result);
                Gson gson = new Gson();
                Result res;
                try {
                    res = gson.fromJson(result, new TypeToken<Result>() {
                    }.getType());
                    // Result 1 with a missing or empty data_list clears the list. Any other result
                    // clears it too and forwards the code and the server message to errorHandler.
                    if (res.result == 1) {
                        if (res != null && res.data_list != null && res.data_list.size() > 0) {
                            adapter.setData(res.data_list);
                        } else {
                            clearList();
                        }
                    } else {
                        clearList();
                        Message msgMsg = new Message();
                        msgMsg.what = res.result;
                        msgMsg.obj = res.message;
                        errorHandler.sendMessage(msgMsg);
                    }
                } catch (Exception e) {
                    clearList();
                    showMessage("后台数据异常");
                }
            }
        });
    }

    private void clearList() {
        // Hands null to the adapter's setData; every failure path in getMXDoctorData goes through
        // here.
        adapter.setData(null);
    }

    /**
     * A row adapter for RomateClinicDoctor items using the remote-clinic row layout. setData
     * replaces a null list with an empty one so getCount and getItem never see null. It does not
     * call notifyDataSetChanged, so a caller that replaces the data must do that itself.
     */
    private class WZMainAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;
        private List<RomateClinicDoctor> data;

        public WZMainAdapter(Context context, List<RomateClinicDoctor> data) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<RomateClinicDoctor> data) {
            this.data = (data == null ? new ArrayList<RomateClinicDoctor>() : data);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when no recycled view is offered; bindView then rewrites the texts for
            // the current doctor.
            if (view == null) {
                view = inflater.inflate(R.layout.activity_romate_clinic_main_list_item, null);
            }
            bindView(view, i);
            return view;
        }

        private void bindView(View view, int index) {
            RomateClinicDoctor doctor = data.get(index);
            if (doctor == null || view == null) return;

            //头像
            ImageView avatarImageView = (ImageView) view.findViewById(R.id.doctor_photo);
            // The avatar source is chosen in priority order: a non-null URL, then avatarId unless
            // it is -1, then the default doctor_photo drawable.
            if (doctor.avatar != null) {
                // doctor_photo is shown while the image loads and again if the load fails.
                Ion.with(mContext)
                        .load(doctor.avatar)
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setTimeout(12000)
                        .withBitmap()
                        .placeholder(R.drawable.doctor_photo)
                        .error(R.drawable.doctor_photo)
                        .intoImageView(avatarImageView);
            } else if (doctor.avatarId != -1) {
                avatarImageView.setImageResource(doctor.avatarId);
            } else {
                avatarImageView.setImageResource(R.drawable.doctor_photo);
            }

            //姓名
            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setText(doctor.name == null ? "" : doctor.name);

            //在线
            TextView tvOnline = (TextView) view.findViewById(R.id.on_line);
            // "1" shows the online style. Any other non-null value shows the offline style, and
            // null hides the label.
            if (doctor.onLine != null) {
                if (doctor.onLine.equals("1")) {
                    tvOnline.setBackgroundResource(R.drawable.romate_clinic_doctor_online_bg);
                    tvOnline.setTextColor(WZMainActivity.this.getResources().getColor(R.color.blue));
                    tvOnline.setText("在线");
                } else {
                    tvOnline.setBackgroundResource(R.drawable.romate_clinic_doctor_offline_bg);
                    tvOnline.setTextColor(WZMainActivity.this.getResources().getColor(R.color.light_gray));
                    tvOnline.setText("离线");
                }
            } else {
                tvOnline.setVisibility(View.GONE);
            }

            //医生ID
            tv = (TextView) view.findViewById(R.id.user_id);
            tv.setText(doctor.doctorId == null ? "" : doctor.doctorId);

            //职称1 职称2
            tv = (TextView) view.findViewById(R.id.title);
            // The two titles are joined with two spaces, and a null part becomes "". For example,
            // title "A" with a null title2 gives "A  ".
            tv.setText((doctor.title == null ? "" : doctor.title) + "  " + (doctor.title2 == null ? "" : doctor.title2));

            //所属医院
            tv = (TextView) view.findViewById(R.id.hos_name);
            tv.setText(doctor.hosName == null ? "" : doctor.hosName);

            //擅长专长
            tv = (TextView) view.findViewById(R.id.description);
            tv.setText(doctor.description == null ? "" : doctor.description);
        }
    }

    /**
     * Decoded by Gson by field name. data_list may be absent from the reply, which is why the
     * caller checks it for null and size.
     */
    private class Result {
        int result;
        String message;
        ArrayList<RomateClinicDoctor2> data_list;
    }
}
