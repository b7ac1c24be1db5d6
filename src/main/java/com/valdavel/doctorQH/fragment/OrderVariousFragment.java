/*
 * Shows one tab of a user's order list and lets the user act on single orders. The tab position in
 * the arguments picks a state filter, and onCreate loads the matching orders from the S_02010
 * service into var_data, which OrderVarAdapter renders. Row buttons start payment, cancellation or
 * refund. Each successful action ends with a success dialog whose confirm button reloads the list
 * with current_status. Failures are posted to one of two Handlers, which clear or reload the list
 * and then show an error dialog. The view is built once and reused, and var_data is shared by the
 * network callbacks and the row binding.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.UserAllOrderDetailActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.manager.HttpRequestQueueManager;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackFree;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestEntity;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.valdavel.doctorQH.util.PayUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;

import java.util.ArrayList;

public class OrderVariousFragment extends BaseFragment {

    /**
     * Argument key holding the int tab position that onCreate turns into a state filter.
     */
    private static final String ARG_FRAGMENT = "arg_fragment";
    /**
     * Request code used when opening the order detail screen from a row click.
     */
    private static final int RESULT_FLAG = 0;
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Maps tab position to the state_type sent to S_02010. Position 0 gives 0, which sends no
     * filter at all, while position 3, for example, sends state_type "9". Its five entries bound
     * the positions onCreate can accept.
     */
    private static int[] STATUS_CHECKED = new int[]{0, 2, 1, 9, 4};

    private OrderVarAdapter varAdapter;
    /**
     * The adapter holds this same list object, so clearing or filling it here and then calling
     * notifyDataSetChanged is what changes the visible rows.
     */
    private ArrayList<OrderState> var_data = new ArrayList<>();
    private TextView empty_text;
    private ProgressBar empty_progress;

    private ListView lv_order_various;
    private View empty_view;

    //缩放比例
    private float density;

    private String token;
    private String identy_id;

    /**
     * The filter chosen in onCreate. Every reload after a payment, cancel, refund or error reuses
     * it, so the tab keeps showing the same kind of orders.
     */
    private int current_status = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 因为共用一个Fragment视图，所以当前页面的显示取决于ARG_FRAGMENT参数
        int position = getArguments().getInt(ARG_FRAGMENT);
        // The position must lie in 0..4, the index range of STATUS_CHECKED, or this lookup throws.
        current_status = STATUS_CHECKED[position];

        // Both values come from preferences and may be null if never stored. They are sent with
        // the list request and passed on to the detail screen.
        token = prefs.getString("token", null);
        identy_id = prefs.getString("identyId", null);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen density is kept for barcode sizing. The load that follows runs before
        // onCreateView, which is why getOrderStateData creates the adapter itself when none exists
        // yet.
        density = displayMetrics.density;

        //获取订单状态信息
        getOrderStateData(current_status);
    }

    /**
     * Caches the inflated view, so initView runs only on the first onCreateView. Later calls
     * return the same view with its list and adapter intact.
     */
    View layout = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (layout == null) {
            layout = initView(inflater, container);
        }
        return layout;
    }

    /**
     * 初始化界面
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        // The empty view starts with the progress bar showing and the text hidden. The response
        // callback swaps them when nothing can be shown.
        View content = inflater.inflate(R.layout.fragment_various_order, container, false);
        empty_view = content.findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        lv_order_various = (ListView) content.findViewById(R.id.lv_order_various);
        // While the adapter has no rows, the list shows empty_view: a spinner during loading and
        // the empty text once a response has come back without rows.
        lv_order_various.setEmptyView(empty_view);
        // This adapter replaces any one made earlier by getOrderStateData. It wraps the same
        // var_data, so rows already loaded are not lost.
        varAdapter = new OrderVarAdapter(mActivity, var_data);
        lv_order_various.setAdapter(varAdapter);
        lv_order_various.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderState bean = (OrderState) parent.getItemAtPosition(position);

                // The detail screen gets the row's order fields plus the session token, so it can
                // query and act on that order itself.
                Intent intent = new Intent(mActivity, UserAllOrderDetailActivity.class);
                intent.putExtra("identyId", bean.identy_id);
                intent.putExtra("user_name", bean.user_name);
                intent.putExtra("order_number", bean.order_number);
                intent.putExtra("hospital_code", bean.hos_code);
                intent.putExtra("state", bean.state);
                intent.putExtra("pay_mode", bean.pay_mode);
                intent.putExtra("pay_fee", bean.pay_fee);

                intent.putExtra("token", token);
                intent.putExtra("refundable", bean.refundable);
                // Setting the transition to 0, 0 turns off the activity switch animation for this
                // launch.
                startActivityForResult(intent, RESULT_FLAG);
                mActivity.overridePendingTransition(0, 0);
            }
        });

        return content;
    }

    /**
     * 获取订单状态
     *
     * @param state_type 状态分类
     */
    private void getOrderStateData(int state_type) {
        // The old rows are cleared first, so a reload never mixes results from two requests. The
        // adapter is created here when this runs from onCreate, before initView exists.
        var_data.clear();
        if (varAdapter == null) {
            varAdapter = new OrderVarAdapter(mActivity, var_data);
        }
        varAdapter.notifyDataSetChanged();
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        object.addProperty("identy_id", identy_id);
        // A state of 0 means all orders, so the field is left out. With current_status 2, the
        // request carries state_type "2".
        if (state_type != 0) {
            object.addProperty("state_type", state_type + "");
        }
        object.addProperty("token", token);
        object.addProperty("pay_channel", "000000");
        //查询所有渠道
        object.addProperty("all_channel", "1");

        LogUtil.e("S_02010", "state_type:" + state_type);

        // The request is queued. Its outcome comes back through one of the two callbacks below,
        // never as a return value.
        HttpRequestQueueManager.getInstance().addTask(new HttpRequestEntity(getActivity(),
                "http://app.example:8088/rmc/mobile/web", "S_02010", object, new HttpRequestCallBackFree() {

            @Override
            public void error(Object error_msg) {
                // The handler ignores what. Only obj, the error text, is used.
                Message message = new Message();
                message.what = 1;
                message.obj = error_msg;
                orderStateDataHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_02010", "returnString:" + returnString);

                Result result = gson.fromJson(returnString, new TypeToken<Result>() {
                }.getType());
                // If the result is 1 with rows, they are appended and shown. If it is 1 with no
                // rows, the empty text replaces the spinner. Any other code becomes an error
                // message. A body that parses to null is treated like an empty result.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            var_data.addAll(result.data_list);
                            varAdapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        // A failure code with a blank message still shows "失败". The call goes
                        // through error, so the list is cleared and a dialog appears via
                        // orderStateDataHandler.
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * 获取订单信息
     */
    private Handler orderStateDataHandler = new Handler() {
        // Handles list load failures. It clears the rows, shows the empty text instead of the
        // spinner, and shows obj in an error dialog. obj is cast to String, so senders must pass
        // text.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            var_data.clear();
            varAdapter.notifyDataSetChanged();
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String error_msg = (String) msg.obj;
            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE).setContentText(error_msg).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };

    /**
     * 取消订单或退款
     */
    private Handler eventHandler = new Handler() {
        // Handles failures of cancel, refund and payment. It reloads the current tab first, so the
        // list reflects whatever the server now holds, then shows obj as the error text.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            getOrderStateData(current_status);

            String error_msg = (String) msg.obj;
            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(error_msg)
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
     * payStatus 0 is success. obj becomes the dialog title, and confirming reloads the list. Any
     * other status is forwarded to eventHandler with payStatus as what and obj as the message.
     */
    private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener() {
        @Override
        public void onPayFinish(int payStatus, Object obj, PayOrderHelper payHelper) {
            if (payStatus == 0) {
                //支付完成后刷新订单信息
                SweetAlertDialog finishDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE);
                finishDialog.setTitleText(String.valueOf(obj))
                        .setConfirmText("确认")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                getOrderStateData(current_status);
                            }
                        })
                        .show();
            } else {
                eventHandler.obtainMessage(payStatus, obj).sendToTarget();
            }
        }
    };


    /**
     * 取消订单
     */
    public void cancelOrder(final OrderState state) {
        // The shared loading dialog is retitled before the request. Passing this to the callback
        // ties the request to this fragment.
        loadDialog.setTitleText("正在处理...");
        PayUtil.cancelOrder(mActivity, state.hos_code, state.identy_id, state.order_number, new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object error_msg) {
                Message message = new Message();
                message.what = 1;
                message.obj = error_msg;
                eventHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String returnString) {
                // A result of 1 shows the server message as a success title. The list reloads only
                // when the user confirms, so the cancelled row stays visible until then.
                Result result = gson.fromJson(returnString, Result.class);
                if (result.result == 1) {
                    SweetAlertDialog finishDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE);
                    finishDialog.setTitleText(result.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    getOrderStateData(current_status);
                                }
                            })
                            .show();
                } else {
                    // A failure goes through error into eventHandler, which reloads the tab and
                    // shows the message, or "失败" when the message is blank.
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * 退款
     */
    private void refundOrder(OrderState state, String return_reason) {
        // Works like cancelOrder but also sends return_reason. This is null when the server
        // offered no reasons, or else the rid of the reason the user picked.
        loadDialog.setTitleText("正在处理...");
        PayUtil.refundOrder(mActivity, state.hos_code, state.identy_id, state.order_number, return_reason, new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object error_msg) {
                Message message = new Message();
                message.what = 1;
                message.obj = error_msg;
                eventHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String returnString) {
                Result result = gson.fromJson(returnString, Result.class);
                if (result.result == 1) {
                    SweetAlertDialog finishDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE);
                    finishDialog.setTitleText(result.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    getOrderStateData(current_status);
                                }
                            })
                            .show();
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }


    /**
     * 显示二维码
     */
    private void showQRCodeDialog(String content) {
        // The barcode is sized from density: 300dp wide and a third of that high. At density 2
        // that gives 600 by 200 pixels. If encoding fails, the dialog still opens with an empty
        // image.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.medical_card_barcode, null);
        Bitmap bitmap = null;
        try {
            ImageView cardImageView = (ImageView) view.findViewById(R.id.barcode);
            bitmap = DoctorUtil.createBarcode(content, (int) (density * 300), (int) (density * 300) / 3, 0);
            if (bitmap != null) {
                cardImageView.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(mActivity).setView(view).create().show();
    }

    /**
     * 查询退款理由
     */
    private void queryRefundReasonList(String hosCode, String orderNumber, final CallBack callback) {
        // Asks S_02016 for the refund reasons of one order. Every failure path, including a result
        // other than 1, ends in callback(null), so the caller handles a failed query the same way
        // as having no reasons.
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        object.addProperty("hos_code", hosCode);
        object.addProperty("order_number", orderNumber);
        object.addProperty("token", token);
        object.addProperty("pay_channel", "000000");
        loadDialog.setTitleText("正在处理...");
        httpRequest("http://app.example:8088/rmc/mobile/web", object, "S_02016", new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object error_msg) {
                if (callback != null) {
                    callback.callback(null);
                }
            }

            @Override
            public void onReturnString(String returnString) {
                // Parses into the generic result type, so data_list is a list of RefundReason that
                // is handed to the callback unchanged.
                HttpRequestResult<RefundReason> result = gson.fromJson(returnString,
                        new TypeToken<HttpRequestResult<RefundReason>>() {
                        }.getType());
                if (result.result == 1) {
                    if (callback != null) {
                        callback.callback(result.data_list);
                    }
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * 退款理由名称
     */
    public static class RefundReason implements HttpRequestResult.DataCheck {
        String order_no;
        String code;
        public String name;
        public String rid;

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * One order row as parsed by Gson from data_list. Fields are filled by matching JSON names.
     * state must be present, because getView trims it. refundable must be 1 to offer a refund, and
     * refunded must be "1" to show the refunded label.
     */
    public class OrderState {

        public String order_type;
        public String user_name;
        public String state;
        public String identy_id;
        public String order_number;
        public String name;
        public String pay_mode;
        public String total_fee;
        public String exe_date;
        public String hos_name;
        public String hos_code;
        public String order_user;
        public String state_date;
        public String pay_mode_name;

        //医保支付
        public String ss_pay;
        //支付
        public String pay_fee;
        public String remark;
        public String total_free;
        public String ifc;
        private String card_no;

        private int refundable;
        private String refunded;

    }

    /**
     * Response envelope for the list, cancel and refund calls. In every check here, result 1 means
     * success and message is the server's text.
     */
    private class Result {
        ArrayList<OrderState> data_list;
        int result;
        String message;
    }

    /**
     * Binds OrderState rows to user_all_order_item views. Every branch sets both visibility and
     * text, because recycled rows keep whatever the previous order left on them.
     */
    class OrderVarAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<OrderState> data;

        private ViewHolder viewHolder;

        public OrderVarAdapter(Context context, ArrayList<OrderState> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.data = data;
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
            // Ids are plain positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder = new ViewHolder();
            final OrderState bean = (OrderState) getItem(position);
            if (convertView == null) {
                // A fresh row looks up all its child views once and stores them in the tag.
                // Recycled rows reuse that holder instead of searching again.
                convertView = inflater.inflate(R.layout.user_all_order_item, parent, false);

                viewHolder.order_mark = (ImageView) convertView.findViewById(R.id.order_mark);
                viewHolder.user_order_type = (TextView) convertView.findViewById(R.id.user_order_type);
                viewHolder.user_order_pay = (TextView) convertView.findViewById(R.id.user_order_pay);
                viewHolder.user_order_name = (TextView) convertView.findViewById(R.id.user_order_name);
                viewHolder.user_order_pid = (TextView) convertView.findViewById(R.id.user_order_pid);
                viewHolder.user_order_number = (TextView) convertView.findViewById(R.id.user_order_number);
                viewHolder.user_order_hospital = (TextView) convertView.findViewById(R.id.user_order_hospital);
                viewHolder.user_order_date = (TextView) convertView.findViewById(R.id.user_order_date);
                viewHolder.user_order_schedule = (TextView) convertView.findViewById(R.id.user_order_schedule);
                viewHolder.cancel = (TextView) convertView.findViewById(R.id.user_order_cancel);
                viewHolder.returnOrder = (TextView) convertView.findViewById(R.id.user_order_return);
                viewHolder.img_order_disabled = (ImageView) convertView.findViewById(R.id.img_order_disabled);
                viewHolder.returned = (TextView) convertView.findViewById(R.id.user_order_refunded);
                viewHolder.cardImageView = (ImageView) convertView.findViewById(R.id.barcode);
                viewHolder.ifcLayout = convertView.findViewById(R.id.ifc_layout);
                viewHolder.ifc = (TextView) convertView.findViewById(R.id.ifc);
                viewHolder.ss_pay_layout = convertView.findViewById(R.id.ss_pay_layout);
                viewHolder.ss_pay = (TextView) convertView.findViewById(R.id.ss_pay);
                viewHolder.remark = (TextView) convertView.findViewById(R.id.remark);
                viewHolder.total_free = (TextView) convertView.findViewById(R.id.total_free);
                viewHolder.pay_fee= (TextView) convertView.findViewById(R.id.user_order_real_pay);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // state is trimmed so that padded values still match the exact Chinese state strings
            // compared below.
            String state = bean.state.trim();

            // Paid orders get the complete badge, cancelled or voided orders get the disabled
            // badge, and all others get no badge.
            if ("已支付".equals(state)) {
                viewHolder.img_order_disabled.setImageResource(R.drawable.order_complet);
                viewHolder.img_order_disabled.setVisibility(View.VISIBLE);
            } else if ("已取消".equals(state) || "已作废".equals(state)) {
                viewHolder.img_order_disabled.setImageResource(R.drawable.order_disabled);
                viewHolder.img_order_disabled.setVisibility(View.VISIBLE);
            } else {
                viewHolder.img_order_disabled.setVisibility(View.GONE);
            }

            final String pay_mode = bean.pay_mode;
            // The pay_mode code picks the icon: "01" uses xianchang, "20" or "21" use weixin, and
            // any other code, including null, uses alipay.
            if (TextUtils.equals(pay_mode, "01")) {
                viewHolder.order_mark.setImageResource(R.drawable.xianchang);
            } else if (TextUtils.equals(pay_mode, "21") || TextUtils.equals(pay_mode, "20")) {
                viewHolder.order_mark.setImageResource(R.drawable.weixin);
            } else {
                viewHolder.order_mark.setImageResource(R.drawable.alipay);
            }

            // The title joins the item name and its state, for example name A with state 已支付
            // becomes "A(已支付)".
            viewHolder.user_order_type.setText(String.format("%s(%s)", bean.name, state));
            viewHolder.user_order_pay.setText("支付: "+bean.total_fee+" 元");
            viewHolder.user_order_name.setText(bean.user_name);
            // Each digit with six digits before it and four after it becomes "*". An 18-digit id
            // such as 123456789012345678 is shown as 123456********5678.
            viewHolder.user_order_pid.setText(bean.identy_id.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
            viewHolder.user_order_number.setText(bean.order_number);
            viewHolder.user_order_hospital.setText(bean.hos_name);
            viewHolder.user_order_date.setText(bean.state_date);

            // The ifc row appears only when the order carries a non-empty ifc value.
            if (!TextUtils.isEmpty(bean.ifc)) {
                viewHolder.ifcLayout.setVisibility(View.VISIBLE);
                viewHolder.ifc.setText(bean.ifc);
            } else {
                viewHolder.ifcLayout.setVisibility(View.GONE);
            }

            // Only unpaid orders can be paid or cancelled. The pay button stays hidden when
            // pay_mode_name is "现场支付", while cancel is always offered.
            if (TextUtils.equals(state, "未支付")) {
                //现场支付
                if (TextUtils.equals(bean.pay_mode_name, "现场支付")) {
                    viewHolder.user_order_schedule.setVisibility(View.GONE);
                } else {
                    viewHolder.user_order_schedule.setVisibility(View.VISIBLE);
                }
                viewHolder.cancel.setVisibility(View.VISIBLE);
                // Starts payment for an existing order with its hospital, id, number, mode and
                // parsed pay_fee. The result arrives in payFinishListener.
                viewHolder.user_order_schedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PayOrderHelper helper = PayOrderHelper.buildOldOrderPay(mActivity,
                                bean.hos_code,
                                bean.identy_id,
                                bean.order_number,
                                bean.pay_mode,
                                DoctorUtil.parseDouble(bean.pay_fee));
                        helper.startPay(payFinishListener);
                    }
                });
                // Cancellation needs a second confirmation. Only the confirm button calls
                // cancelOrder.
                viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("确定取消此订单？")
                                .setConfirmText("确认")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.cancel();
                                        cancelOrder(bean);
                                    }
                                }).setCancelText("取消").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.cancel();
                            }
                        }).show();
                    }
                });
            } else {
                // Rows in any other state hide both buttons, which also clears them from a
                // recycled unpaid row.
                viewHolder.user_order_schedule.setVisibility(View.GONE);
                viewHolder.cancel.setVisibility(View.GONE);
            }

            // A refund is offered only when the order is paid and the server marked it refundable
            // with 1.
            if (TextUtils.equals(state, "已支付") && bean.refundable == 1) {
                viewHolder.returnOrder.setVisibility(View.VISIBLE);
                viewHolder.returnOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reasons are fetched on each click, and the dialog built below
                        // depends on whether any came back.
                        queryRefundReasonList(bean.hos_code, bean.order_number, new CallBack() {
                            @Override
                            public void callback(Object data) {

                                // A null result, from failure or no data, becomes an empty list so
                                // the next check takes the no-reason path.
                                ArrayList<RefundReason> refundReasonList = new ArrayList<>();
                                if (data != null) {
                                    refundReasonList = (ArrayList<RefundReason>) data;
                                }

                                // With no reasons, the refund is sent with a null reason. For
                                // hospital code 510114000001, a warning dialog must be confirmed
                                // first. The confirm label sits on the negative button and cancel,
                                // with no listener, on the positive one.
                                if (refundReasonList == null || refundReasonList.isEmpty()) {

                                    if (TextUtils.equals(bean.hos_code, "510114000001")) {

                                        AlertDialog.Builder builder = getAlertDialogBuilder();
                                        builder.setTitle("申请退费并且取消此订单？");
                                        builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                        builder.setIcon(R.drawable.warning_circle);
                                        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                refundOrder(bean, null);
                                            }
                                        });
                                        builder.setPositiveButton("取消", null);
                                        builder.show();
                                    } else {
                                        refundOrder(bean, null);
                                    }

                                } else {

                                    // A placeholder with a null rid is put at index 0, so the
                                    // spinner opens on the prompt and not on a real reason.
                                    final RefundReason first = new RefundReason();
                                    first.name = "请选择退费原因";
                                    refundReasonList.add(0, first);

                                    final Spinner spinner = (Spinner) inflater.inflate(R.layout.spinner, null);
                                    ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item_2, refundReasonList);
                                    adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                                    spinner.setAdapter(adapter);

                                    AlertDialog.Builder builder = getAlertDialogBuilder();
                                    builder.setTitle("申请退费并且取消此订单？");
                                    if (TextUtils.equals(bean.hos_code, "510114000001")) {
                                        builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                    }
                                    builder.setIcon(R.drawable.warning_circle);
                                    builder.setView(spinner);

                                    // Confirm refunds only when the selected item has a non-empty
                                    // rid and is not the placeholder prompt. Otherwise a toast
                                    // asks the user to choose a reason.
                                    builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            RefundReason selectedItem = (RefundReason) spinner.getSelectedItem();
                                            String name = selectedItem.name;
                                            if (selectedItem != null &&
                                                    selectedItem.rid != null &&
                                                    !selectedItem.rid.equals("") &&
                                                    name != null &&
                                                    !name.equals("请选择退费原因")) {
                                                dialog.cancel();
                                                refundOrder(bean, selectedItem.rid);
                                            } else {
                                                Toast.makeText(mActivity, "请选择退费原因", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    builder.setPositiveButton("取消", null);
                                    builder.show();
                                }
                            }
                        });
                    }
                });
            } else {
                viewHolder.returnOrder.setVisibility(View.GONE);
            }

            // The refunded label shows only for the exact string "1". Null or any other value
            // hides it.
            if (bean.refunded != null && bean.refunded.equals("1")) {
                viewHolder.returned.setVisibility(View.VISIBLE);
            } else {
                viewHolder.returned.setVisibility(View.GONE);
            }

            // Rows whose layout has no barcode view skip the barcode work.
            if (viewHolder.cardImageView != null) {

                final ImageView imageView = viewHolder.cardImageView;

                // Clearing the image first stops a recycled row from briefly showing the previous
                // order's barcode.
                imageView.setImageBitmap(null);

                if (!TextUtils.isEmpty(bean.identy_id)) {
                    final String barcodeText = bean.identy_id;
                    imageView.setVisibility(View.VISIBLE);
                    // The tag holds the id that is being encoded. The background task checks it
                    // before drawing, and the click handler reads it as the dialog content.
                    imageView.setTag(barcodeText);
                    // The bitmap is built in a task posted to asynHandler and applied with
                    // runOnUiThread, so the view itself is only changed on the UI thread.
                    asynHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = null;
                            try {
                                bitmap = DoctorUtil.createBarcode(barcodeText, (int) (density * 300), (int) (density * 300) / 3, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null) {
                                // If the row was rebound to another order while encoding ran, its
                                // tag no longer matches and the stale bitmap is dropped.
                                if (imageView != null && barcodeText.equals(imageView.getTag())) {
                                    final Bitmap barcodeBitmap = bitmap;
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(barcodeBitmap);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // Tapping the small barcode opens it in a larger dialog.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showQRCodeDialog((String) imageView.getTag());
                        }
                    });
                } else {
                    // Without an id, the barcode is hidden and the old click listener removed, so
                    // a recycled row cannot open another order's code.
                    imageView.setVisibility(View.GONE);
                    imageView.setOnClickListener(null);
                }
            }

            // The exempt amount shows only when ss_pay parses to a number above 0. Null,
            // unparsable or zero values clear and hide the row.
            Double ss_pay = DoctorUtil.parseDouble(bean.ss_pay);
            if (ss_pay != null && ss_pay > 0) {
                viewHolder.ss_pay.setText(" 免：" + DoctorUtil.formatDouble(ss_pay, 2) + "元");
                viewHolder.ss_pay_layout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ss_pay.setText("");
                viewHolder.ss_pay_layout.setVisibility(View.GONE);
            }

            // A non-empty remark is shown with the "注：" prefix. An empty one clears and hides the
            // field.
            if (viewHolder.remark != null) {
                if (TextUtils.isEmpty(bean.remark)) {
                    viewHolder.remark.setText("");
                    viewHolder.remark.setVisibility(View.GONE);
                } else {
                    viewHolder.remark.setText("注：" + bean.remark);
                    viewHolder.remark.setVisibility(View.VISIBLE);
                }
            }

            if (viewHolder.total_free != null) {
                if (TextUtils.isEmpty(bean.total_free)) {
                    viewHolder.total_free.setText("");
                    viewHolder.total_free.setVisibility(View.GONE);
                } else {
                    viewHolder.total_free.setText("优惠总金额：" + bean.total_free + "元");
                    viewHolder.total_free.setVisibility(View.VISIBLE);
                }
                viewHolder.total_free.setVisibility(View.GONE);
            }

            // When the self-pay amount differs from the total, both are shown and the total is
            // struck through. When they match or pay_fee is empty, only the total stays and the
            // strike is removed.
            if (viewHolder.pay_fee != null) {
                if(!TextUtils.isEmpty(bean.pay_fee)){
                    Double total_fee=DoctorUtil.parseDouble(bean.total_fee);
                    Double pay_fee=DoctorUtil.parseDouble(bean.pay_fee);
                    if(DoctorUtil.equals(total_fee,pay_fee)){
                        viewHolder.pay_fee.setText("");
                        viewHolder.pay_fee.setVisibility(View.GONE);
                        // Clearing the bit with AND NOT is needed because a recycled row may still
                        // carry the strike from an earlier order.
                        viewHolder.user_order_pay.setPaintFlags(viewHolder.user_order_pay.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }else{
                        // For example, with total "50" and pay_fee "30", this shows "自付：30元" and
                        // replaces the total text with "总费用：50元", struck through.
                        viewHolder.pay_fee.setText("自付：" + bean.pay_fee + "元");
                        viewHolder.user_order_pay.setText("总费用："+bean.total_fee+"元");
                        viewHolder.pay_fee.setVisibility(View.VISIBLE);
                        viewHolder.user_order_pay.setPaintFlags(viewHolder.user_order_pay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                } else {
                    viewHolder.pay_fee.setText("");
                    viewHolder.pay_fee.setVisibility(View.GONE);
                    viewHolder.user_order_pay.setPaintFlags(viewHolder.user_order_pay.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }

            return convertView;
        }

        /**
         * Holds one row's child views, found once when the row is inflated and reused from the
         * view tag afterwards.
         */
        public class ViewHolder {
            private ImageView order_mark;
            private TextView user_order_type;
            private TextView user_order_name;
            private TextView user_order_pid;
            private TextView user_order_number;
            private TextView user_order_hospital;
            private TextView user_order_date;
            private TextView user_order_schedule;
            private TextView cancel;
            private TextView returnOrder;
            private TextView returned;
            private TextView user_order_pay;
            private ImageView img_order_disabled;
            private ImageView cardImageView;
            private View ifcLayout;
            private TextView ifc;

            public View ss_pay_layout;
            public TextView ss_pay;
            public TextView total_free;
            public TextView remark;
            public TextView pay_fee;

        }
    }

}
