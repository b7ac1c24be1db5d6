/*
 * Shows the signed-in user's application records in a paged, pull-to-refresh list. initData posts
 * one page request and appends the parsed records to recordList. The adapter reads that same list,
 * so notifyDataSetChanged shows the new rows. The refresh and load-more callbacks set index, and
 * the isLoading flag stops a second request from starting while one is in flight. Failures of any
 * kind go through errorHandler, which shows the empty text when no rows exist and an error dialog
 * on the main thread.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RemoteRecordActivity extends BaseAppCompatActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Text and spinner inside empty_view; exactly one of them is visible once a request has
     * finished.
     */
    private TextView empty_text;
    private ListView lv_remote_record;
    /**
     * Backing list shared by reference with recordAdapter; it is cleared on refresh and appended
     * to on every successful page.
     */
    private ArrayList<RemoteRecord> recordList;
    private RemoteRecordAdapter recordAdapter;
    private View empty_view;

    private ProgressBar empty_progress;

    private BGARefreshLayout refreshLayout;
    /**
     * 1-based page number sent as "index"; refresh resets it to 1 and load-more increments it
     * before requesting.
     */
    private int index = 1;
    /**
     * Kept as a String because it is sent as a string JSON property, like index after
     * concatenation.
     */
    private String pageSize = "10";
    private String identy_id, token, hos_code;
    /**
     * True from the start of initData until its callback runs; both refresh delegates check it to
     * avoid overlapping requests.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_record);
        // The identity, token and hospital code are read once here and reused in every page
        // request, so a later change in prefs is not picked up until the activity is recreated.
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        hos_code = prefs.getString("hospital_code", null);
        initActionBar();
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // The spinner shows before the first response arrives; the callback or errorHandler later
        // swaps it for the list or the empty text.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        lv_remote_record = (ListView) findViewById(R.id.lv_remote_record);
        recordList = new ArrayList<>();
        // The adapter gets the same ArrayList instance, so later addAll and clear calls on
        // recordList change what it displays.
        recordAdapter = new RemoteRecordAdapter(this, recordList);
        lv_remote_record.setAdapter(recordAdapter);

        refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this, true);
        refreshViewHolder.setLoadingMoreText("正在加载更多...");
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setDelegate(this);
        // Loads page 1 right away, without waiting for a pull gesture.
        initData();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the custom title bar is skipped, and the rest of the screen
        // still works.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = getLayoutInflater().inflate(R.layout.layout_title_back_add_bar, null);
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // remove the toolbar's default content insets
        Toolbar parent = (Toolbar) mCustomView.getParent();
        // Assumes the custom view sits directly inside a Toolbar; the cast fails if the action bar
        // is hosted some other way.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv_title = (TextView) mCustomView.findViewById(R.id.title_text);
        tv_title.setText("我的申请记录");
    }

    /**
     * Closes the screen with no exit animation.
     */
    public void onCancelEvent(View view) {
        this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the create screen with request code 110; a RESULT_OK return makes onActivityResult
     * reload from page 1.
     */
    public void onConfirmEvent(View view) {
        Intent intent = new Intent(this, RemoteCreateActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted, so both the create button and the rejected-row click
        // trigger a full reload when their screen returns RESULT_OK.
        if (resultCode == RESULT_OK) {
            recordList.clear();
            recordAdapter.notifyDataSetChanged();
            index = 1;
            initData();
        }
    }

    /**
     * Builds the request from the default parameters plus user, organisation, page size and page
     * number, then posts it as a form body. The response is handled asynchronously in the
     * callback.
     */
    private void initData() {
        // Set before the request is sent, so a pull or load-more gesture that arrives during the
        // request is ignored.
        isLoading = true;
        JsonObject jb = DoctorUtil.getHttpDefaultJsonParam(this);
        jb.addProperty("APPLICANTIDENTITYID", identy_id);
        jb.addProperty("ORG_ID", hos_code);
        jb.addProperty("pagesize", pageSize);
        jb.addProperty("index", index + "");
        jb.addProperty("TOKEN", token);

        // Form-encoded POST that carries the JSON as the reqData field and times out after 12000
        // ms.
        Ion.with(this).load(ApplicationConst._HTTP_URL).
                setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").
                setHeader("Accept", "application/json").setTimeout(12000).
                setBodyParameter("bs_code", "RVS_00005").
                setBodyParameter("reqData", jb.toString()).
                asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                // Flag and refresh indicators are reset first, so a failed request still leaves
                // the list ready for another pull or load-more.
                isLoading = false;
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                // A network error is reported but does not return; the code goes on to check
                // result, which normally stays null when an exception occurs.
                if (e != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络异常,请检查网络设置!";
                    index = Math.max(1, index - 1);
                    errorHandler.sendMessage(message);
                }
                if (result != null) {
                    Gson gson = new Gson();
                    try {
                        String json = DoctorUtil.streamToString(result);
                        Type resultType = new TypeToken<Result>() {
                        }.getType();
                        // Gson maps JSON keys onto the Result and RemoteRecord fields by exact
                        // field name, so renaming a field breaks that mapping.
                        Result record = gson.fromJson(json, resultType);
                        if (record != null) {
                            // A result of 1 means success; any other value is passed on as
                            // message.what together with the server message.
                            if (record.result == 1) {
                                if (record.data != null && record.data.size() > 0) {
                                    // Pages are appended, not replaced; for example, after a
                                    // refresh and two load-mores the list holds pages 1, 2 and 3.
                                    recordList.addAll(record.data);
                                } else {
                                    Toast.makeText(RemoteRecordActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                                }

                                // The rows are shown if any exist, counting earlier pages;
                                // otherwise the empty text is shown.
                                if (recordList.size() > 0) {
                                    empty_text.setVisibility(View.GONE);
                                    empty_progress.setVisibility(View.GONE);
                                    recordAdapter.notifyDataSetChanged();
                                } else {
                                    showEmptyContent();
                                }
                            } else {
                                Message message = new Message();
                                message.what = record.result;
                                // Falls back to a generic text when the server sends no message.
                                message.obj = TextUtils.isEmpty(record.message) ? "失败" : record.message;
                                index = Math.max(1, index - 1);
                                errorHandler.sendMessage(message);
                            }
                        } else {
                            showEmptyContent();
                        }
                    } catch (JsonSyntaxException e1) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "后台数据解析异常";
                        index = Math.max(1, index - 1);
                        errorHandler.sendMessage(message);
                    } catch (IOException e2) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "后台数据IO异常";
                        index = Math.max(1, index - 1);
                        errorHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Replaces the spinner with the no-records text; errorHandler also calls this when no rows
     * exist, so the text is also set on those errors.
     */
    private void showEmptyContent() {
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        empty_text.setText("没有申请记录");
    }

    /**
     * Response envelope: result is the status code, message the server text, and data the records
     * for one page.
     */
    class Result {
        int result;
        String message;
        ArrayList<RemoteRecord> data;
    }

    /**
     * One application record; the upper-case field names match the JSON keys Gson reads. SEX,
     * STATUS and BHYY drive the row's icon, state label and rejection reason.
     */
    class RemoteRecord {
        String NAME;
        String IDENTITYID;
        int SEX;
        String BIRTHDAY;
        String APPLICANTIDENTITYID;
        String APPLICANTNAME;
        String APPLICANTPHONE;
        String HOSPITAL;
        String HOSPITAL_NAME;
        String BEDNO;
        String DEPART_NAME;
        String APPLICATION_NO;
        String APPLYVISITBEGINTIME;
        String APPLYVISITENDTIME;
        String APPLICANTTIME;
        int STATUS;
        String BHYY;
        String ID;

    }

    /**
     * Adapter over recordList with recycled row views and one tag-stored ViewHolder per row view.
     */
    private class RemoteRecordAdapter extends BaseAdapter {
        private List<RemoteRecord> dataList = null;
        private Context mContext;
        private LayoutInflater inflater;
        /**
         * Holds whichever holder the last getView call used; it is replaced on every call.
         */
        private ViewHolder holder;

        public RemoteRecordAdapter(Context context, ArrayList<RemoteRecord> list) {
            mContext = context;
            dataList = list;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The new holder is kept only when a view is inflated; for a recycled view it is
            // replaced by the tag.
            holder = new ViewHolder();
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_record_item, null);

                holder.tv_record_num = (TextView) view.findViewById(R.id.tv_record_num);
                holder.tv_record_state = (TextView) view.findViewById(R.id.tv_record_state);
                holder.tv_patient_name = (TextView) view.findViewById(R.id.tv_patient_name);
                holder.tv_patient_code = (TextView) view.findViewById(R.id.tv_patient_code);
                holder.tv_hospital = (TextView) view.findViewById(R.id.tv_hospital);
                holder.tv_hospital_dept = (TextView) view.findViewById(R.id.tv_hospital_dept);
                holder.tv_hospital_bed = (TextView) view.findViewById(R.id.tv_hospital_bed);
                holder.tv_create_time = (TextView) view.findViewById(R.id.tv_create_time);
                holder.iv_sex_show = (ImageView) view.findViewById(R.id.iv_sex_show);
                holder.tv_request_start = (TextView) view.findViewById(R.id.tv_request_start);
                holder.tv_request_end = (TextView) view.findViewById(R.id.tv_request_end);
                holder.tv_reason = (TextView) view.findViewById(R.id.tv_reason);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final RemoteRecord record = dataList.get(i);
            // Null entries are skipped, and the recycled view keeps its old content.
            if (record != null) {
                holder.tv_record_num.setText("No：" + record.APPLICATION_NO);

                // Only SEX 1 gets the male icon; every other value, including 0 when the key is
                // missing, gets the female icon.
                if (1 == record.SEX) {
                    holder.iv_sex_show.setImageResource(R.drawable.sex_man);
                } else {
                    holder.iv_sex_show.setImageResource(R.drawable.sex_women);
                }

                int status = record.STATUS;
                // The reason is hidden first on every call, so a recycled row from a status-5
                // record does not show a stale reason.
                holder.tv_reason.setVisibility(View.GONE);
                // Statuses 1 to 4 are display-only. Status 5, the rejected case, shows the reason
                // and makes the row open the create screen pre-filled for resubmission.
                if (1 == status) {
                    holder.tv_record_state.setText("待审核");
                    holder.tv_record_state.setTextColor(getResources().getColor(R.color.warning_stroke_color));
                    view.setClickable(false);
                } else if (2 == status) {
                    holder.tv_record_state.setText("已通过");
                    holder.tv_record_state.setTextColor(getResources().getColor(R.color.app_audit_color));
                    view.setClickable(false);
                } else if (3 == status) {
                    holder.tv_record_state.setText("进行中");
                    holder.tv_record_state.setTextColor(getResources().getColor(R.color.app_audit_color));
                    view.setClickable(false);
                } else if (4 == status) {
                    holder.tv_record_state.setText("已完成");
                    holder.tv_record_state.setTextColor(getResources().getColor(R.color.app_audit_color));
                    view.setClickable(false);
                } else if (5 == status) {
                    holder.tv_record_state.setText("未通过");
                    holder.tv_record_state.setTextColor(getResources().getColor(R.color.error_stroke_color));
                    holder.tv_reason.setVisibility(View.VISIBLE);
                    holder.tv_reason.setText("退回原因：" + record.BHYY);
                    view.setClickable(true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, RemoteCreateActivity.class);
                            // The record's ID and patient and hospital fields are passed as extras
                            // to the create screen.
                            intent.putExtra("remote_id", record.ID);
                            intent.putExtra("userName", record.NAME);
                            intent.putExtra("identity", record.IDENTITYID);
                            intent.putExtra("hos_code", record.HOSPITAL);
                            intent.putExtra("hos_name", record.HOSPITAL_NAME);
                            // Same request code as the toolbar button, so a successful
                            // resubmission also triggers the reload in onActivityResult.
                            startActivityForResult(intent, 110);
                            overridePendingTransition(0, 0);
                        }
                    });
                }
                // These fields are set for every non-null record whatever its status, so recycled
                // rows always show current values.
                holder.tv_patient_name.setText(record.NAME);
                holder.tv_patient_code.setText(record.IDENTITYID);
                holder.tv_hospital.setText(record.HOSPITAL_NAME);
                holder.tv_hospital_dept.setText(record.DEPART_NAME);
                holder.tv_hospital_bed.setText(record.BEDNO);
                holder.tv_create_time.setText(record.APPLICANTTIME);
                holder.tv_request_start.setText(record.APPLYVISITBEGINTIME);
                holder.tv_request_end.setText(record.APPLYVISITENDTIME);
            }
            return view;
        }

        /**
         * Caches the row's view lookups so recycled views skip findViewById.
         */
        class ViewHolder {
            TextView tv_record_num;
            TextView tv_record_state;
            TextView tv_patient_name;
            TextView tv_patient_code;
            TextView tv_hospital;
            TextView tv_hospital_dept;
            TextView tv_hospital_bed;
            TextView tv_create_time;
            TextView tv_reason;

            ImageView iv_sex_show;

            TextView tv_request_start;
            TextView tv_request_end;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg1) {
            super.handleMessage(msg1);
            if (recordList.isEmpty()) {
                showEmptyContent();
            }
            String msg = (String) msg1.obj;
            empty_text.setVisibility(recordList.isEmpty() ? View.VISIBLE : View.GONE);
            empty_progress.setVisibility(View.GONE);
            // Shows a dialog with the given text; its only button just dismisses it and triggers
            // no retry.
            new SweetAlertDialog(RemoteRecordActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(msg).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Ignores a pull while a request is still running, so the list is not cleared in the
        // middle of a response.
        if (isLoading) {
            return;
        }
        recordList.clear();
        recordAdapter.notifyDataSetChanged();
        index = 1;
        initData();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false declines the load-more while busy; index is not changed, so no page is
        // skipped.
        if (isLoading) {
            return false;
        }
        // Increments before the request: from index 1, the first load-more asks for page 2 with
        // pagesize 10.
        index++;
        initData();
        return true;
    }
}
