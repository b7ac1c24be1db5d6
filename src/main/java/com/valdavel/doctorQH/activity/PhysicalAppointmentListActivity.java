/*
 * Shows the signed-in user's physical-exam package orders, lets them pick an exam date for orders
 * that have none, and lets them cancel an order from a swiped row. onCreate builds the views and
 * the adapter around the shared physicalList, seeds the picker date with today, reads identity and
 * token, then calls initData. initData posts bs_code S_08021 and refills physicalList in place.
 * The adapter's rows call bespeakAppoint (T_08020) or deleteAppoint (T_08023), and both call
 * initData again on success, as does returning from the purchase screen opened with request code
 * 110.
 */
package com.valdavel.doctorQH.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.OnSlideListener;
import com.valdavel.doctorQH.view.SwipeListView;
import com.valdavel.doctorQH.view.SwipeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 体检套餐记录
 */
public class PhysicalAppointmentListActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {


    /**
     * Placeholder views inside the android.R.id.empty layout: the progress bar shows during the
     * first load, and the text shows when the list comes back empty.
     */
    private ProgressBar empty_progress;
    private TextView empty_text;
    private View empty_view;

    private SwipeListView lv_remote_record;

    /**
     * Built once in initPageView around the same list object as physicalList, so refilling that
     * list plus notifyDataSetChanged updates the rows.
     */
    PhysicalAppointAdapter appointAdapter;

    /**
     * Cleared and refilled in place by initData and never reassigned, so the adapter's reference
     * stays valid.
     */
    private ArrayList<Physical> physicalList;

    private SwipeRefreshLayout swipe_container;

    /**
     * Read from prefs with an empty default and sent as identy_id when loading the list and as
     * agent_identy_id when booking.
     */
    private String identity;

    private String token;

    /**
     * Date the next DatePickerDialog opens on: today from initDate at first, then whatever the
     * user last picked in any row's dialog.
     */
    private int cYear, cMonth, cDay;

    /**
     * Read in initPageView and sent with both the list request and the cancel request.
     */
    private String hos_code;

    /**
     * The call order matters: initPageView must run before initUserData. initData uses
     * swipe_container and hos_code, and both are set up only in initPageView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_appoint_list);
        initActionBar();
        initPageView();
        initUserData();
    }

    /**
     * Replaces the action bar with a custom header that has a title and a right-hand "购买" text.
     * Without an action bar it returns early, and no purchase entry is shown.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View headerView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        //默认填充ToolBar的整个区域
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(headerView, layoutParams);
        // The cast relies on the support action bar placing the custom view directly inside a
        // Toolbar.
        Toolbar parent = (Toolbar) headerView.getParent();
        //内部处理默认的Toolbar自带边距
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) headerView.findViewById(R.id.title_text);
        title.setText("我的体检套餐");
        TextView rightText = (TextView) headerView.findViewById(R.id.extra_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("购买");
        // The activity's own onClick handles this text, and it is the only view registered with
        // that listener here.
        rightText.setOnClickListener(this);
    }

    /**
     * Both values fall back to an empty string when missing, and they are sent as they are without
     * any check.
     */
    private void initUserData() {
        identity = prefs.getString("identyId", "");
        token = prefs.getString("token", "");
        initData();
    }

    private void initPageView() {
        // Read here rather than in initUserData, because initUserData triggers initData, which
        // already needs it.
        hos_code = prefs.getString("hospital_code", "");
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // Starts in the loading state: the spinner is visible and the empty message is hidden
        // until the first response arrives.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        lv_remote_record = (SwipeListView) findViewById(R.id.lv_remote_record);
        physicalList = new ArrayList<>();
        appointAdapter = new PhysicalAppointAdapter(this, physicalList);
        lv_remote_record.setAdapter(appointAdapter);

        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh reruns the same full reload as the first load; no paging is done.
        swipe_container.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Seeds cYear, cMonth and cDay so the first date dialog opens on today.
        initDate();
    }

    /**
     * Closes the screen with no exit animation, in the same way onClick opens the purchase screen
     * with none.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Reloads whenever the purchase screen opened with request code 110 returns, whatever
     * resultCode is. A cancelled purchase still refreshes the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (110 == requestCode) {
            initData();
        }
    }

    /**
     * Loads the whole order list and replaces physicalList's contents. It may run more than once
     * at a time, through pull-to-refresh and the success callbacks, and each response clears and
     * refills the same list.
     */
    private void initData() {
        // Shows the refresh spinner even on the first load, when the pull-to-refresh gesture did
        // not start it.
        swipe_container.setRefreshing(true);
        // Starts from the shared default parameters from DoctorUtil and adds the user's id, the
        // hospital code and the token. The form body then carries them as a JSON string in
        // reqData.
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", identity);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("token", token);
        Log.e("request=", "http://api.hospital.example:8088/rmc/mobile/web" + "?bs_code=S_08021");
        Ion.with(this)
                .load("http://api.hospital.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000) //12秒超时
                .setBodyParameter("bs_code", "S_08021")
                .setBodyParameter("reqData", jsonObject.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        // Both spinners are stopped before the result is looked at, so they stop
                        // on success and on every failure path.
                        empty_progress.setVisibility(View.GONE);
                        swipe_container.setRefreshing(false);
                        // The error and stream checks are separate ifs, so a reported error does
                        // not stop a non-null stream from being parsed.
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            Gson gson = new Gson();
                            try {
                                // Reads the whole body into a string and maps it onto Result by
                                // field name. An unparsable body goes to the JsonSyntaxException
                                // branch below.
                                Result response = gson.fromJson(DoctorUtil.streamToString(inputStream), new TypeToken<Result>() {
                                }.getType());
                                if (response != null) {
                                    // A result of 1 is taken as success. The old rows are dropped
                                    // first, so an empty data_list leaves the list empty rather
                                    // than stale.
                                    if (response.result == 1) {
                                        physicalList.clear();
                                        if (response.data_list != null && response.data_list.size() > 0) {
                                            physicalList.addAll(response.data_list);
                                        } else {
                                            Toast.makeText(PhysicalAppointmentListActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                                        }
                                        // The empty-view message appears only when the list is
                                        // empty after a successful response. Failures leave
                                        // whatever rows were already there.
                                        if (physicalList.size() > 0) {
                                            empty_text.setVisibility(View.GONE);
                                            empty_progress.setVisibility(View.GONE);
                                            appointAdapter.notifyDataSetChanged();
                                        } else {
                                            showEmptyContent();
                                        }
                                    } else {
                                        // On any result other than 1, the result itself becomes
                                        // msg.what for errorHandler, and an empty server message
                                        // is replaced with "失败". A null response, from an empty
                                        // body, shows nothing.
                                        Message msg = new Message();
                                        msg.what = response.result;
                                        msg.obj = TextUtils.isEmpty(response.message) ? "失败" : response.message;
                                        errorHandler.sendMessage(msg);
                                    }
                                }
                            } catch (JsonSyntaxException jsonError) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException ioError) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msg);
                            }
                        }

                    }

                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Opens the purchase screen with request code 110, so onActivityResult reloads the list when
     * it returns.
     */
    @Override
    public void onClick(View v) {
        // 购买
        startActivityForResult(new Intent(this, PhysicalAppointmentActivity.class), 110);
        overridePendingTransition(0, 0);
    }


    /**
     * Binds physicalList to swipeable rows. Each row is a SwipeView that wraps the inflated item
     * layout, and its left action cancels the order.
     */
    class PhysicalAppointAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;

        private ArrayList<Physical> dataList;

        public PhysicalAppointAdapter(Context context, ArrayList<Physical> data) {
            this.mContext = context;
            inflater = LayoutInflater.from(mContext);
            this.dataList = data;
        }

        /**
         * Swaps in a different list object. After this call the adapter no longer sees changes
         * that initData makes to physicalList.
         */
        public void setData(ArrayList<Physical> list) {
            this.dataList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        /**
         * The row that last reported slide status 2. Another row starting to slide collapses it,
         * so at most one row stays tracked this way.
         */
        private SwipeView mOldSwipeView;

        /**
         * Reuses convertView as a SwipeView with its ViewHolder in the tag, or builds one. It then
         * rebinds every field and listener from the record at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever returns SwipeView rows.
            SwipeView swipeView = (SwipeView) convertView;
            ViewHolder holder;
            if (swipeView == null) {
                View itemView = inflater.inflate(R.layout.adapter_physical_appoint_item, null);
                swipeView = new SwipeView(mContext);
                swipeView.setContentItemView(itemView);
                holder = new ViewHolder(swipeView);
                swipeView.setOnSlideListener(new OnSlideListener() {
                    @Override
                    public void onSlide(View view, int status) {
                        // Any slide of a different row collapses the tracked one first. Only
                        // status 2 then makes the sliding row the new tracked row.
                        if (mOldSwipeView != null && mOldSwipeView != view) {
                            mOldSwipeView.shrink();
                        }
                        if (status == 2) {
                            mOldSwipeView = (SwipeView) view;
                        }
                    }
                });
                swipeView.setTag(holder);
            } else {
                holder = (ViewHolder) swipeView.getTag();
            }

            // Collapses the row held in SwipeListView's static mSwipeView on every bind.
            if (SwipeListView.mSwipeView != null) {
                SwipeListView.mSwipeView.shrink();
            }
            final Physical record = dataList.get(position);
            if (record != null) {
                //体检日期
                if (!TextUtils.isEmpty(record.examDate)) {
                    holder.tv_time.setVisibility(View.VISIBLE);
                    holder.tv_bespeak.setVisibility(View.GONE);
                    holder.tv_time.setText("体检日期：" + record.examDate);
                } else {
                    holder.tv_time.setVisibility(View.GONE);
                    holder.tv_bespeak.setVisibility(View.VISIBLE);
                    // The listener is set again on each bind, so a recycled row captures its
                    // current record and not the one it showed before.
                    holder.tv_bespeak.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //体检预约
                            DatePickerDialog.OnDateSetListener onDateSetListener;
                            onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                // Counts calls on this one listener. Only the first onDateSet
                                // books, and later calls only update the remembered date. Each tap
                                // builds a new listener, so each dialog can book once.
                                int index = 0;

                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    cYear = year;
                                    cMonth = month;
                                    cDay = day;
                                    if (index < 1) {
                                        // The month from the picker is zero-based and is shifted
                                        // by one. Nothing is zero-padded, so year y, month 0 and
                                        // day 9 become "y-1-9".
                                        String examDate = year + "-" + (month + 1) + "-" + day;
                                        bespeakAppoint(record, examDate);
                                    }
                                    index++;
                                }
                            };
                            // The dialog opens on the remembered date and uses theme resource 0.
                            DatePickerDialog dpd = new DatePickerDialog(PhysicalAppointmentListActivity.this, 0, onDateSetListener, cYear, cMonth, cDay);
                            dpd.show();
                        }
                    });
                }
                holder.tv_itemName.setText(record.name);
                holder.tv_price.setText("¥ " + record.total_fee);
                holder.tv_user.setText(record.user_name);
                holder.tv_orderName.setText(record.order_user);
                holder.leftView.setText("取消预约");
                holder.tv_create_time.setText(record.state_date);
                holder.tv_request_hospital.setText(record.hos_name);
                String payType = record.pay_mode;
                // The icon is cleared before the pay_mode check, so a recycled row never keeps a
                // previous order's icon. "21" picks R.drawable.weixin, "ST" picks
                // R.drawable.alipay, and any other value leaves it blank.
                holder.iv_payLog.setImageDrawable(null);
                if (!TextUtils.isEmpty(payType)) {
                    if (TextUtils.equals(payType, "21")) {
                        holder.iv_payLog.setImageResource(R.drawable.weixin);
                    } else if (TextUtils.equals(payType, "ST")) {
                        holder.iv_payLog.setImageResource(R.drawable.alipay);
                    }
                }
                // The left swipe action asks for confirmation, and only the confirm button calls
                // deleteAppoint for this row's record.
                holder.leftView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dataList == null) return;
                        new SweetAlertDialog(PhysicalAppointmentListActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("确认取消这个预约体检？")
                                .setConfirmText("确认")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        deleteAppoint(record);
                                    }
                                })
                                .setCancelText("取消")
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            }
            return swipeView;
        }


        /**
         * Holds the child views looked up once when a SwipeView is created. The lookups search the
         * SwipeView, which contains the inflated item layout.
         */
        class ViewHolder {
            TextView tv_itemName;//项目名
            TextView tv_price;//价格
            TextView tv_request_hospital;//申请医院
            TextView tv_time;//体检时间
            TextView tv_user;//使用人
            TextView tv_orderName;//下单姓名
            TextView leftView;//取消预约
            TextView tv_create_time;//下单时间
            TextView tv_bespeak;//预约按钮
            ImageView iv_payLog;//支付方式


            ViewHolder(View view) {
                tv_itemName = (TextView) view.findViewById(R.id.tv_itemName);
                tv_price = (TextView) view.findViewById(R.id.tv_price);
                tv_request_hospital = (TextView) view.findViewById(R.id.tv_request_hospital);
                tv_time = (TextView) view.findViewById(R.id.tv_time);
                tv_user = (TextView) view.findViewById(R.id.tv_user);
                leftView = (TextView) view.findViewById(R.id.tv_left);
                tv_create_time = (TextView) view.findViewById(R.id.tv_create_time);
                iv_payLog = (ImageView) view.findViewById(R.id.iv_payLog);
                tv_bespeak = (TextView) view.findViewById(R.id.tv_bespeak);
                tv_orderName = (TextView) view.findViewById(R.id.tv_orderName);

            }
        }
    }

    /**
     * Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so the values pass
     * straight through.
     */
    private void initDate() {
        Calendar cal = Calendar.getInstance();
        cYear = cal.get(Calendar.YEAR);
        cMonth = cal.get(Calendar.MONTH);
        cDay = cal.get(Calendar.DATE);
    }

    /**
     * 体检预约
     * bs_code=T_08020
     *
     * @param item     更新实体
     * @param examDate 体检日期
     */
    private void bespeakAppoint(final Physical item, String examDate) {
        // Shows the shared loading dialog, which the callback dismisses on every outcome. It sends
        // the order's own identy_id, the signed-in identity as agent_identy_id, the order number
        // and the chosen date.
        loadDialog.show();
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", item.identy_id);
        jsonObject.addProperty("agent_identy_id", identity);
        jsonObject.addProperty("order_number", item.order_number);
        jsonObject.addProperty("examDate", examDate);
        jsonObject.addProperty("token", token);
        Log.e("request=", "http://api.hospital.example:8088/rmc/mobile/web" + "?bs_code=T_08023");
        Ion.with(this)
                .load("http://api.hospital.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000) //12秒超时
                .setBodyParameter("bs_code", "T_08020")
                .setBodyParameter("reqData", jsonObject.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            Gson gson = new Gson();
                            try {
                                // The reply is parsed as DeleteResult because only result and
                                // message are read.
                                DeleteResult response = gson.fromJson(DoctorUtil.streamToString(inputStream), new TypeToken<DeleteResult>() {
                                }.getType());
                                // On result 1 the server message is shown and the list is
                                // reloaded, so the row shows the booked date. Any other result
                                // shows the server message. A null response shows the fallback
                                // text.
                                if (response != null && response.result == 1) {
                                    Toast.makeText(PhysicalAppointmentListActivity.this, response.message, Toast.LENGTH_LONG).show();
                                    initData();
                                } else {
                                    Toast.makeText(PhysicalAppointmentListActivity.this, response != null ? response.message : "取消失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (JsonSyntaxException jsonError) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException ioError) {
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
     * 删除体检套餐
     * bs_code=T_08023
     *
     * @param item 更新实体
     */
    private void deleteAppoint(final Physical item) {
        // Cancels by order number and the hospital code from prefs. The flow matches
        // bespeakAppoint: the loading dialog, then on result 1 a toast and a full reload that
        // drops the cancelled row.
        loadDialog.show();
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("order_number", item.order_number);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("token", token);
        Log.e("request=", "http://api.hospital.example:8088/rmc/mobile/web" + "?bs_code=T_08023");
        Ion.with(this)
                .load("http://api.hospital.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000) //12秒超时
                .setBodyParameter("bs_code", "T_08023")
                .setBodyParameter("reqData", jsonObject.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            Gson gson = new Gson();
                            try {
                                DeleteResult response = gson.fromJson(DoctorUtil.streamToString(inputStream), new TypeToken<DeleteResult>() {
                                }.getType());
                                if (response != null && response.result == 1) {
                                    Toast.makeText(PhysicalAppointmentListActivity.this, response.message, Toast.LENGTH_LONG).show();
                                    initData();
                                } else {
                                    Toast.makeText(PhysicalAppointmentListActivity.this, response != null ? response.message : "取消失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (JsonSyntaxException jsonError) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException ioError) {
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
     * Switches the empty view from spinner to message. It is called only after a successful
     * response with no rows.
     */
    private void showEmptyContent() {
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        empty_text.setText("没有预约记录");
    }

    /**
     * Gson fills these fields by matching JSON keys to field names, and all of them are read as
     * strings. The adapter reads name, total_fee, user_name, order_user, state_date, hos_name,
     * pay_mode and examDate. Booking reads identy_id and order_number. The other fields are not
     * read in this code.
     */
    class Physical {
        String name;
        String state;
        String pay_no;
        String pay_mode_name;//支付方式
        String pay_mode;//支付方式
        String ss_pay;
        String total_fee;
        String identy_id;
        String card_no;
        String refundable;
        String refunded;
        String state_date;
        String user_name;
        String order_number;
        String order_user;//下单人
        String hos_name;
        String hos_code;
        String examDate;
    }

    /**
     * Reply to the list request. Only result 1 is handled as success, and data_list may be missing
     * or empty.
     */
    class Result {
        int result;
        String message;
        ArrayList<Physical> data_list;
    }

    /**
     * Reply to both booking and cancelling. result 1 is success, and message is shown to the user
     * in either case.
     */
    class DeleteResult {
        int result;
        String message;
    }
}
