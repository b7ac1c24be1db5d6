/*
 * Shows the appointment-booking notice fetched from the server and makes the user tick an
 * agreement box before continuing. onCreate sets up the title bar, reads identity id, hospital
 * code and token from prefs, and wires the checkbox to a reminder label. It then calls
 * initPageData, which posts an S_06039 request with Ion. If the request fails, the response can't
 * be read or parsed, or the message is empty, onNext finishes with RESULT_OK, so the screen is
 * skipped rather than blocking. The confirm control finishes with RESULT_OK only when the box is
 * ticked.
 */
package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;

public class UserKnowledgeActivity extends BaseAppCompatActivity {
    private TextView know_content, know_notice;
    private CheckBox know_agree;
    private String identy_id, hos_code, token;
    private Bundle bundle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_knowledge);
        bundle = getIntent().getExtras();

        initActionBar();
        initPageView();
        initPageData();
    }

    private void initPageView() {
        // These values must be read before initPageData builds its request. A missing key gives
        // null, which addProperty stores as JSON null.
        identy_id = prefs.getString("identyId", null);
        hos_code = prefs.getString("hospital_code", null);
        token = prefs.getString("token", null);
        know_content = (TextView)findViewById(R.id.know_content);
        know_agree = (CheckBox)findViewById(R.id.know_agree);
        know_notice = (TextView)findViewById(R.id.know_notice);

        // The reminder is hidden whenever the box is ticked and shown again whenever it is
        // unticked.
        know_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    know_notice.setVisibility(View.GONE);
                else
                    know_notice.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initActionBar() {
        /* 获取ActionBar对象 */
        /* 不显示原有的东西 */
        ActionBar actionBar = this.getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        /* 获取Title的资源文件 */
        View localView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(localView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) localView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView)localView.findViewById(R.id.title_text);

        title_text.setText("预约挂号须知");
    }

    /**
     * Leaving with RESULT_OK requires the agreement box to be ticked; otherwise the reminder is
     * shown and the screen stays open.
     */
    public void onClickEvent(View v) {
        if(know_agree.isChecked()){
            know_notice.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, 0);
        }else{
            know_notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void initPageData(){
        loadDialog.show();

        // A plain JsonObject is used here rather than DoctorUtil's default parameters, so only
        // these five fields are sent.
        JsonObject jr = new JsonObject();
        jr.addProperty("identy_id", identy_id);
        jr.addProperty("hos_code", hos_code);
        jr.addProperty("bs_type", "10");
        jr.addProperty("pay_channel", "000000");
        jr.addProperty("token", token);

        Log.e("TTT", "http://app-server.example:8088/rmc/mobile/web");

        Builders.Any.B b;
        // The request is built directly with Ion rather than the base httpRequest. It has a
        // 12-second timeout and sends the JSON as the reqData form field next to bs_code.
        b = Ion.with(this).load("http://app-server.example:8088/rmc/mobile/web");
        b.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        b.setHeader("Accept", "application/json");
        b.setTimeout(12000);
        b.setBodyParameter("bs_code", "S_06039");
        b.setBodyParameter("reqData", jr.toString());
        b.asInputStream().setCallback(new FutureCallback<InputStream>(){
            @Override
            public void onCompleted(Exception e, InputStream result) {
                // The dialog is dismissed before any branch, so it closes on every outcome.
                loadDialog.dismiss();

                if(e != null){
                    onNext();
                    return;
                }

                String str = "";
                if(result != null){
                    try {
                        // Only the message field decides the outcome; it holds HTML that
                        // Html.fromHtml renders. Read and parse failures are handled the same way
                        // as a failed request.
                        Result ro = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<Result>(){}.getType());

                        /* 获取后台配置 */
                        if(ro != null && !TextUtils.isEmpty(ro.message)){
                            str = ro.message;
                            know_content.setText(Html.fromHtml(str));
                        }else{
                            onNext();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        onNext();
                    } catch (JsonParseException e1) {
                        e1.printStackTrace();
                        onNext();
                    }
                }else{
                    onNext();
                }
            }

            // Shared fallback that treats the notice as accepted: it finishes with RESULT_OK and
            // no exit animation.
            public void onNext() {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Gson fills these fields by name from the response JSON; fields missing from it stay 0 or
     * null.
     */
    class Result{
        int result;
        String message;
    }
}
