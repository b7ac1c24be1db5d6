/*
 * Shows the family member found by the query screen and sends the request to add them to the
 * signed-in user's family. Lifecycle order links the steps: onAttach caches the host activity,
 * onCreate uses it to read the stored identity and token and reads the member's details from the
 * arguments, and onCreateView shows those details with the ID and phone partly masked. Tapping
 * submit posts the user id, member id and token as request "S_03021". On success a dialog confirms
 * it and closes the host activity. Any other result shows the server message.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.JsonObject;

/**
 * 查询家庭成员成功，进入确认界面
 */
public class AddFamilyConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by onCreate to open preferences, so it must be assigned before
     * onCreate runs.
     */
    private AppCompatActivity mActivity;
    private Button sumbit;
    private SharedPreferences prefs;
    private String user_id;
    private String token;
    private String name;
    private String sex;
    /**
     * Full ID number from the "identy_id" argument; it is sent unmasked, and only its on-screen
     * copy is masked.
     */
    private String member_id;
    private String phone;
    private TextView add_family_verification_name;
    private TextView add_family_verification_sex;
    private TextView add_family_verification_pid;
    private TextView add_family_verification_phone;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_family_verification, container, false);
        add_family_verification_name = (TextView) view.findViewById(R.id.add_family_verification_name);
        add_family_verification_name.setText(name);
        add_family_verification_sex = (TextView) view.findViewById(R.id.add_family_verification_sex);
        add_family_verification_sex.setText(sex);
        add_family_verification_pid = (TextView) view.findViewById(R.id.add_family_verification_pid);
        // Each digit with six digits before it and four digits after it becomes "*", so
        // "123456789012345678" shows as "123456********5678".
        add_family_verification_pid.setText(member_id.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
        add_family_verification_phone = (TextView) view.findViewById(R.id.add_family_verification_phone);
        // Keeps the first three and last four digits, so "12345678901" shows as "123****8901". A
        // missing phone shows as empty text.
        add_family_verification_phone.setText(phone == null ? "" : phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*"));
        sumbit = (Button) view.findViewById(R.id.add_family_verification_submit);
        sumbit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        // The signed-in user's identity, stored under "identyId", is sent as user_id. Both values
        // are null if they were never saved.
        user_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        // Keys match those AddFamilyQueryFragment puts in its bundle. Without arguments, every
        // detail field stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            name = arguments.getString("user_name");
            sex = arguments.getString("sex");
            member_id = arguments.getString("identy_id");
            phone = arguments.getString("phone");
        }
    }

    @Override
    public void onClick(View v) {
        // 提交添加家庭成员请求
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        object.addProperty("user_id", user_id);
        object.addProperty("member_id", member_id);
        object.addProperty("token", token);
        // Uses the no-dialog callback, so no loading dialog is shown while the request runs.
        httpRequest("http://app.example:8088/rmc/mobile/web", object, "S_03021", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String returnString) {
                Result result = gson.fromJson(returnString, Result.class);
                // Only a result of 1 counts as success; the server's message becomes the dialog
                // title.
                if (result.result == 1) {
                    new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE).setContentText("请求添加家庭成员发送成功,请等待回复").setTitleText(result.message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Zero animations make the activity close without a transition.
                            mActivity.overridePendingTransition(0, 0);
                            mActivity.finish();
                        }
                    }).show();
                } else {
                    // Falls back to "失败" when the server sends no message.
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }
}
