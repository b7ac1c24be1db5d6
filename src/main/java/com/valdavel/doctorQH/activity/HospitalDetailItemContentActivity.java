package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * 医院信息栏目 2010 的内容：S_00016 取回的 HTML 以文本显示，标题为医院名称。
 */
public class HospitalDetailItemContentActivity extends BaseAppCompatActivity {
    private static final String TITLE_CODE = "2010";
    private String hos_code;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_detail_item_content);
        hos_code = getIntent().getStringExtra("hospital_code");
        initTitleBar(getIntent().getStringExtra("hospital_name"));
        contentView = (TextView) findViewById(R.id.hospital_item_content);
        getData();
    }

    private void getData() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("title_code", TITLE_CODE);
        jsonObject.addProperty("token", prefs.getString("token", null));
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web", jsonObject, "S_00016", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String string) {
                HttpRequestResult<Detail> result = gson.fromJson(string, new TypeToken<HttpRequestResult<Detail>>() {
                }.getType());
                if (result == null) return;
                if (result.result == 1) {
                    if (result.data != null && result.data.content != null) {
                        contentView.setText(Html.fromHtml(result.data.content));
                    }
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    private class Detail implements HttpRequestResult.DataCheck {
        String content;

        @Override
        public boolean checkValidity() {
            return content != null;
        }
    }
}
