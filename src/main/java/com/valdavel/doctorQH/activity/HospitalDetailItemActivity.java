/*
 * Lists the information items a hospital offers and opens the matching screen when one is tapped.
 * onCreate reads identy_id and token from preferences and the hospital code and name from the
 * intent. It then attaches an empty view that starts with a progress bar and makes one request
 * whose data_list fills the list shared with a ChooseAdapter. A tap with a non-empty content_url
 * opens either the PDF viewer or the web screen. Otherwise title_code picks the department list or
 * the content screen, and any remaining item falls back to the PDF-or-web check. Failures go
 * through errorHandler, which swaps the progress bar for the empty text and shows an error dialog.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseActionBarActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 显示医院各种信息的列表界面
 */
public class HospitalDetailItemActivity extends BaseActionBarActivity {
    private String hos_name;
    private String hos_code;
    private SharedPreferences prefs;
    /**
     * Sent with the request alongside hos_code and token; null when the key is absent.
     */
    private String identy_id;
    private String token;
    /**
     * Same instance the adapter displays, so adding to it and notifying the adapter is what
     * changes the rows.
     */
    private ArrayList<HospitalItem> strings;
    private ListView listView;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private ChooseAdapter<HospitalItem> leftAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cost_prepay_detail);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        Intent intent = getIntent();
        hos_code = intent.getStringExtra("hospital_code");
        hos_name = intent.getStringExtra("hospital_name");
        initActionBar();
        // The empty view is inflated without a parent and added next to the list in the list's
        // parent; setEmptyView itself only switches visibility between the list and this view.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.prepay_detail_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // Starts in the loading state, with the progress bar shown and the text hidden, until the
        // response or an error switches them.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        strings = new ArrayList<>();
        leftAdapter = new ChooseAdapter<>(this, R.layout.hospital_detail_items, strings);
        listView.setAdapter(leftAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Order matters because content_url is checked first, so an item with a URL and
                // title_code 2001 opens the URL, not the department list. Example: an empty URL
                // with code 2001 opens HospitalDetailItemDepartmentListActivity, and an empty URL
                // with code 2010 opens HospitalDetailItemContentActivity with the hospital name in
                // place of a title.
                HospitalItem item = (HospitalItem) parent.getItemAtPosition(position);
                Intent intent;
                if (!TextUtils.isEmpty(item.content_url)) {
                    if (DoctorUtil.isPdfUrl(item.content_url)) {
                        intent = new Intent(HospitalDetailItemActivity.this, PDFViewActivity.class);
                        intent.putExtra("title", item.title);
                        intent.putExtra("title_code", item.title_code);
                        intent.putExtra("hospital_code", hos_code);
                        intent.putExtra("content_url", item.content_url);
                    } else {
                        intent = new Intent(HospitalDetailItemActivity.this, HospitalDetailItemWebActivity.class);
                        intent.putExtra("title", item.title);
                        intent.putExtra("title_code", item.title_code);
                        intent.putExtra("hospital_code", hos_code);
                        intent.putExtra("content_url", item.content_url);
                    }
                } else if (TextUtils.equals(item.title_code, "2001")) {//科室列表code
                    intent = new Intent(HospitalDetailItemActivity.this, HospitalDetailItemDepartmentListActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("hospital_code", hos_code);
                } else if (TextUtils.equals(item.title_code, "2010")) {//特殊处理，打开内容界面
                    intent = new Intent(HospitalDetailItemActivity.this, HospitalDetailItemContentActivity.class);
                    intent.putExtra("hospital_name", hos_name);
                    intent.putExtra("hospital_code", hos_code);
                } else if (DoctorUtil.isPdfUrl(item.content_url)) {
                    intent = new Intent(HospitalDetailItemActivity.this, PDFViewActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("title_code", item.title_code);
                    intent.putExtra("hospital_code", hos_code);
                    intent.putExtra("content_url", item.content_url);
                } else {
                    intent = new Intent(HospitalDetailItemActivity.this, HospitalDetailItemWebActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("title_code", item.title_code);
                    intent.putExtra("hospital_code", hos_code);
                    intent.putExtra("content_url", item.content_url);
                }
                // Every branch assigns intent, so exactly one screen opens per tap, with the
                // transition animation suppressed.
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        getItemData();
    }


    private void initActionBar() {
        //添加title
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.layout_title_back_bar, null);
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) mCustomView.findViewById(R.id.title_text);
        title.setText(hos_name);
    }

    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called only from onCreate; rows are appended without clearing, so calling it a second time
     * would duplicate them.
     */
    private void getItemData() {
        final JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("hos_code", hos_code);
        param.addProperty("identy_id", identy_id);
        param.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", param, "S_00015", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String json) {
                HttpRequestResult<HospitalItem> result = gson.fromJson(json, new TypeToken<HttpRequestResult<HospitalItem>>() {
                }.getType());
                // Success with rows adds them, and the list then hides the empty view itself.
                // Success with no rows, or a body that cannot be parsed, turns the spinner into
                // the empty text. Any other result goes to error with message, or the fallback
                // text when message is empty.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            strings.addAll(result.data_list);
                            leftAdapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(Object errorResponse) {
                Message message = new Message();
                message.what = 1;
                message.obj = errorResponse;
                errorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Ends the loading state before the dialog appears; msg.obj is cast to String, so error must
     * be given a string.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String string = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(HospitalDetailItemActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setContentText(string)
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

    /**
     * One list entry decoded by Gson: the title and content URL passed to the opened screen, and
     * the code used in routing.
     */
    public class HospitalItem implements HttpRequestResult.DataCheck {
        public String title;
        public String title_code;
        public String content_url;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
