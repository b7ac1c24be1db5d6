/*
 * Shows a list of visit contacts fetched from a remote service, with masked ID and phone numbers.
 * onCreate builds the list and a separate empty-state view, then initData posts one form request.
 * Its callback either appends parsed contacts to contactList, which the adapter also reads, or
 * routes failures through errorHandler. errorHandler and showEmptyContent both switch the empty
 * view from a loading spinner to a text message, and errorHandler also shows an error dialog. The
 * list shows the empty view only while the adapter has no rows.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteVisitActivity extends BaseAppCompatActivity {

    /**
     * Placeholder shown in place of the list while it has no rows; it holds both a spinner and a
     * message, and only one of them is visible at a time.
     */
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private ListView lv_remote_contact;

    /**
     * The adapter keeps this same list object, so adding to contactList and calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    private RemoteContactAdapter contactAdapter;
    private ArrayList<RemoteContact> contactList;

    /**
     * Read from the inherited prefs in onCreate; both are null if the keys are missing, and both
     * are sent with every request in initData.
     */
    private String token;
    private String identy_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_visit);
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        initActionBar();

        // Inflated with a null parent, so it is not yet attached to any layout.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        lv_remote_contact = (ListView) findViewById(R.id.lv_remote_contact);
        ((ViewGroup) lv_remote_contact.getParent()).addView(empty_view);
        lv_remote_contact.setEmptyView(empty_view);
        // Starts in the loading state; showEmptyContent or errorHandler later replace the spinner
        // with text.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        contactList = new ArrayList<>();
        contactAdapter = new RemoteContactAdapter(this, contactList);
        lv_remote_contact.setAdapter(contactAdapter);
        lv_remote_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        initData();
    }

    /**
     * Replaces the default title with a custom layout; it returns early when the activity has no
     * support action bar.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View customActionView = inflater.inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(customActionView,            //给Toolbar添加布局
                new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The custom view's parent is the Toolbar; zeroing its insets lets the title layout span
        // the full width.
        Toolbar parent =(Toolbar)customActionView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        TextView textTitle = (TextView) customActionView.findViewById(R.id.title_text);
        textTitle.setText("选择探视对象");
    }

    /**
     * Sends one POST with two form fields: a fixed service code and reqData, the default JSON
     * params plus identy_id and token. The timeout is 12000 ms. The callback handles a transport
     * error and a non-null stream separately.
     */
    private void initData() {
        final JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonParam.addProperty("identy_id", identy_id);
        jsonParam.addProperty("token", token);

        Builders.Any.B ion = (Builders.Any.B) Ion.with(this)
                .load("http://app.server.example:8088/rmc/mobile/web");
        ion.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json").setTimeout(12000)
                .setBodyParameter("bs_code", "S_03010")
                .setBodyParameter("reqData", jsonParam.toString()).asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // A transport failure is reported with what set to 1 and a fixed network
                        // message; errorHandler reads only obj.
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            // The stream is read to a String and mapped onto Result, so the JSON
                            // keys must match the field names message, result and data_list.
                            Gson gson = new Gson();

                            RemoteVisitActivity.Result back;
                            try {
                                back = gson.fromJson(DoctorUtil.streamToString(result),
                                        new TypeToken<RemoteVisitActivity.Result>() {}.getType());
                                if (back != null) {
                                    // Only result == 1 counts as success; any other code is
                                    // forwarded with the server message, or a fixed fallback when
                                    // that message is null or empty.
                                    if (back.result == 1) {
                                        // A null or empty data_list shows the "no members" text
                                        // instead of leaving the spinner running.
                                        if (back.data_list != null && back.data_list.size() > 0) {
                                            contactList.addAll(back.data_list);
                                            contactAdapter.notifyDataSetChanged();
                                        } else {
                                            showEmptyContent();
                                        }
                                    } else {
                                        Message msg = new Message();
                                        msg.what = back.result;
                                        msg.obj = TextUtils.isEmpty(back.message) ? "失败" : back.message;
                                        errorHandler.sendMessage(msg);
                                    }
                                } else{
                                    // A null parse result, such as from an empty body, is treated
                                    // like an empty list.
                                    showEmptyContent();
                                }
                            } catch (JsonSyntaxException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the activity. It ends the loading state, then shows obj as the text of an error
     * dialog that closes on confirm.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showEmptyContent();

            String message = (String) msg.obj;
            new SweetAlertDialog(RemoteVisitActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message).setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };

    /**
     * Hides the spinner and shows a fixed message; it has a visible effect only while the list is
     * empty.
     */
    private void showEmptyContent() {
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        empty_text.setText("获取家庭成员为空");
    }

    /**
     * Reports RESULT_CANCELED to the caller, and overridePendingTransition(0, 0) removes the
     * closing animation.
     */
    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 探视对象信息对应实体
     */
    private class RemoteContact {
        public String cityCode;
        public String cityName;
        public String createDate;
        public String identyId;
        public String name;
        public String phone;
        public String sex;
        public int age;
    }

    /**
     * Target type for Gson; result is 0 and the other fields stay null for any key missing from
     * the JSON.
     */
    public class Result {
        String message;
        int result;
        ArrayList<RemoteContact> data_list;
    }

    /**
     * Reads the activity's contactList by reference; getItemId is the row position.
     */
    private class RemoteContactAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;

        private List<RemoteContact> dataList = null;
        private ViewHolder holder;

        public RemoteContactAdapter(Context context, ArrayList<RemoteContact> remoteContactList) {
            mContext = context;
            this.dataList = remoteContactList;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return this.dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh holder is made on each call, but when a recycled view is passed in it is
            // replaced by the one stored in that view's tag.
            holder = new ViewHolder();

            if (view == null) {
                view = inflater.inflate(R.layout.adapter_remote_item, null);
                holder.tv_contact_name = (TextView) view.findViewById(R.id.tv_contact_name);
                holder.tv_contact_sex = (TextView) view.findViewById(R.id.tv_contact_sex);
                holder.tv_contact_age = (TextView) view.findViewById(R.id.tv_contact_age);
                holder.tv_contact_CardNum = (TextView) view.findViewById(R.id.tv_contact_CardNum);
                holder.tv_contact_phone = (TextView) view.findViewById(R.id.tv_contact_phone);
                holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_contact_avatar);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RemoteContact item = dataList.get(i);
            holder.tv_contact_name.setText(item.name);
            holder.tv_contact_sex.setText(item.sex);
            // Only an exact match with this literal selects the male drawable; any other value,
            // including null, selects the female one.
            if (TextUtils.equals(item.sex, "男性")) {
                holder.iv_avatar.setImageResource(R.drawable.male);
            } else {
                holder.iv_avatar.setImageResource(R.drawable.female);
            }
            // Masks each digit that has six digits before it and four after it. For an 18-digit
            // number this keeps the first 6 and last 4 and turns the middle 8 into "*". A null ID
            // shows as an empty string.
            String regEx = "(?<=\\d{6})\\d(?=\\d{4})";
            holder.tv_contact_CardNum.setText("身份证: " + (item.identyId == null ? "" : item.identyId.replaceAll(regEx, "*")));
            // Age 0, which is also the value when the JSON has no age, hides the age view instead
            // of showing "0岁".
            if (item.age == 0) {
                holder.tv_contact_age.setVisibility(View.GONE);
            } else {
                holder.tv_contact_age.setVisibility(View.VISIBLE);
                holder.tv_contact_age.setText(item.age + "岁");
            }
            // Same masking with a 3-digit prefix: an 11-digit phone keeps digits 1–3 and 8–11, so
            // 4 stars appear.
            String phoneRegEx = "(?<=\\d{3})\\d(?=\\d{4})";
            holder.tv_contact_phone.setText("电话: " + (item.phone == null ? "" : item.phone.replaceAll(phoneRegEx, "*")));

            return view;
        }

        class ViewHolder {
            private TextView tv_contact_name, tv_contact_sex, tv_contact_age, tv_contact_CardNum,
                    tv_contact_phone;
            private ImageView iv_avatar;
        }
    }

}
