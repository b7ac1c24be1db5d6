/*
 * Lists the items that can be compared across exams for one patient and opens a web page for the
 * item tapped. The host must be an ExamReportActivity whose Intent carries the patient, hospital
 * and exam number; onCreate reads these and the stored token, and onCreateView builds the list and
 * starts the request. requestExamCompareList posts the values to the report service and, on
 * success, passes the returned items to ExamCompareAdapter. Failures go through errorHandler,
 * which shows the empty message and an error dialog. A tap turns the item into a URL from
 * getExamCompareUrl and opens it in SimpleWebViewActivity.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.ExamReportActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.webview.SimpleWebViewActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ExamReportListFragment extends BaseFragment {

    private ExamCompareAdapter adapter;

    /**
     * Typed reference to the host; it hides the inherited mActivity that ExamReportJspFragment
     * uses, so code in this class sees only this field, set in onAttach.
     */
    private ExamReportActivity mActivity;

    private View empty_view;
    private ListView listView;
    private ProgressBar empty_progress;
    private TextView empty_text;

    private SharedPreferences prefs;
    private String token;
    private String identy_id;
    private String exam_no;
    private String hos_code;

    /*-----------------------------------------------------------------------------------*/

    /* onAttach */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getActivity already returns the host here because super.onAttach has run; the cast
        // throws ClassCastException if the host is another activity type.
        mActivity = (ExamReportActivity) getActivity();

    }

    /*-----------------------------------------------------------------------------------*/

    /* onCreate */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach, so mActivity is set. A missing token stays null, which becomes a
        // JSON null in the request body and the text "null" in item URLs.
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        Intent intent = mActivity.getIntent();
        identy_id = intent.getStringExtra("identyId");
        hos_code = intent.getStringExtra("hospital_code");
        exam_no = intent.getStringExtra("exam_no");

    }

    /*-----------------------------------------------------------------------------------*/

    /* onCreateView */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_exam_compare, container, false);

        // Uses the platform empty id so the view can serve as the ListView's empty view; it starts
        // in the loading state.
        empty_view = rootView.findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        this.empty_progress.setVisibility(View.VISIBLE);
        this.empty_text.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(R.id.exam_compare_list);
        // While the adapter has no rows the ListView shows this view instead, so the spinner or
        // message stays visible until items arrive.
        listView.setEmptyView(empty_view);

        /*初始化Adapter*/
        adapter = new ExamCompareAdapter(mActivity.getApplicationContext(), new ArrayList<ExamCompare>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's ExamCompare for the tapped row.
                ExamCompare examCompare = (ExamCompare) parent.getItemAtPosition(position);

                Intent intent = new Intent(mActivity, SimpleWebViewActivity.class);
                intent.putExtra("title", examCompare.item_name);
                intent.putExtra("url", getExamCompareUrl(examCompare));
                // setPackage keeps the Intent inside this app, and the zero transitions suppress
                // the activity switch animation.
                intent.setPackage(mActivity.getPackageName());
                startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
            }
        });

        // The request runs on every view creation, so recreating the view repeats it.
        requestExamCompareList();

        return rootView;
    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    private void requestExamCompareList() {
        // Starts from DoctorUtil's default parameters and adds patient, hospital, exam number and
        // token; the whole object is sent as one form field, reqData, next to the service code
        // bs_code.
        JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        reqData.addProperty("hos_code", hos_code);
        reqData.addProperty("identy_id", identy_id);
        reqData.addProperty("exam_no", exam_no);
        reqData.addProperty("token", token);

        String reqUrl = "http://app.report-service.example:8088/rmc/mobile/web";

        // Form-encoded request with the fragment as Ion's context; the 12000 ms timeout ends a
        // stalled request with an exception passed to the callback.
        Ion.with(this)
                .load(reqUrl)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")/*期望返回JSON*/
                .setTimeout(1000 * 12)
                .setBodyParameter("bs_code", "S_08012")/*S_08012:检验检查项目比较*/
                .setBodyParameter("reqData", reqData.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {

                        // The error path posts to errorHandler but does not return; the result
                        // branch below does nothing when result is null.
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }

                        if (result != null) {

                            Gson gson = new Gson();
                            try {
                                // DoctorUtil reads the whole stream as text and Gson maps it onto
                                // Result; malformed JSON and read failures are caught below and
                                // reported through the handler.
                                Result info = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<Result>() {
                                }.getType());

                                if (info != null) {

                                    // A result of 1 means success. Any other code becomes the
                                    // message's what field, which handleMessage ignores, and the
                                    // text is the server message or the fallback when that message
                                    // is empty.
                                    if (info.result == 1) {

                                        if (info.data_list != null && info.data_list.size() > 0) {

                                            // setData only swaps the list, so notifyDataSetChanged
                                            // is what makes the ListView redraw and hide the empty
                                            // view.
                                            adapter.setData(info.data_list);
                                            adapter.notifyDataSetChanged();
                                        } else {

                                            // An empty or missing list is not treated as an error:
                                            // the spinner is replaced by the empty message and no
                                            // dialog appears.
                                            empty_text.setVisibility(View.VISIBLE);
                                            empty_progress.setVisibility(View.GONE);
                                        }
                                    } else {

                                        Message msg = new Message();
                                        msg.what = info.result;
                                        msg.obj = TextUtils.isEmpty(info.message) ? "失败" : info.message;
                                        errorHandler.sendMessage(msg);
                                    }
                                } else {

                                    // Gson returns null for an empty body, and that case is
                                    // handled like an empty list.
                                    empty_text.setVisibility(View.VISIBLE);
                                    empty_progress.setVisibility(View.GONE);
                                }
                            } catch (JsonSyntaxException e1) {
                                // JSON 语法异常
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                // I/O异常
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msg);
                            }

                        }
                    }
                });
    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    private Handler errorHandler = new Handler() {
        // The no-argument Handler constructor binds to the Looper of the thread that creates the
        // fragment. Each message ends the loading state and shows msg.obj in an error dialog whose
        // button only closes it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);

            // Every sender puts a String in obj; any other type would fail this cast.
            final String errorMsg = (String) msg.obj;
            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(errorMsg)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    /* Data */
    class Result {
        /**
         * A value of 1 means success; data_list holds the items to compare.
         */
        public int result;
        public String message;
        public ArrayList<ExamCompare> data_list;
    }

    class ExamCompare {
        /**
         * Shown in the list row, used as the web page title, and encoded into the compare URL.
         */
        String item_name;
    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    private String getExamCompareUrl(ExamCompare examCompare) {

        // Only item_name goes through Uri.encode, so names with spaces or non-ASCII characters
        // become valid query text; the other values are concatenated as they are, and a null one
        // appears as "null".
        String newExamCompareUrl = "http://app.report-service.example:8088/rmc/exam_e_ay.jsp?" +
                "identy_id=" + identy_id +
                "&hos_code=" + hos_code +
                "&exam_no=" + exam_no +
                "&item_name=" + Uri.encode(examCompare.item_name) +
                "&token=" + token;
        return newExamCompareUrl;

    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    /* ExamCompareAdapter */
    class ExamCompareAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        /**
         * A single holder shared by the adapter that getView overwrites on every call, so it only
         * refers to the row currently being bound.
         */
        private ViewHolder holder;

        private ArrayList<ExamCompare> items;
        private boolean comparable = false;


        public ExamCompareAdapter(Context context, ArrayList<ExamCompare> items) {
            this.context = context;
            // A null list is replaced with an empty one here and in setData, so getCount and
            // getItem never see null.
            this.items = items == null ? (new ArrayList<ExamCompare>()) : items;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * The ListView is not notified here; callers must call notifyDataSetChanged afterwards, as
         * the request callback does.
         */
        public void setData(ArrayList<ExamCompare> items) {
            this.items = items == null ? (new ArrayList<ExamCompare>()) : items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new holder is made on every call but replaced by the recycled row's tag when
            // convertView exists, so the holder always matches the row being bound.
            holder = new ViewHolder();

            ExamCompare examCompare = (ExamCompare) getItem(position);

            if (convertView == null) {
                // Inflated against parent with attachToRoot false so the row gets the list's
                // layout params while the ListView still adds it itself.
                convertView = inflater.inflate(R.layout.activity_exam_compare_list_item,
                        parent, false);

                holder.item_name = (TextView) convertView.findViewById(R.id.exam_compare_item_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder.item_name != null && examCompare != null) {

                // A null name is shown as the literal text "null".
                holder.item_name.setText(examCompare.item_name == null ? "null" : examCompare.item_name);
            }

            return convertView;
        }

        public class ViewHolder {
            /**
             * Cached lookup of the row's name view, stored as the row's tag so recycled rows skip
             * findViewById.
             */
            public TextView item_name;
        }
    }
}
