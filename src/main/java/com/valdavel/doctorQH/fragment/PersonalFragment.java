package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.ChangePasswordActivity;
import com.valdavel.doctorQH.activity.ChooseHospitalActivity;
import com.valdavel.doctorQH.activity.ContactActivity;
import com.valdavel.doctorQH.activity.GesturePasswordSettingActivity;
import com.valdavel.doctorQH.activity.MedicalCardActivity;
import com.valdavel.doctorQH.activity.MyHospitalActivity;
import com.valdavel.doctorQH.activity.PermissionSettingActivity;
import com.valdavel.doctorQH.activity.UserInfoActivity;
import com.valdavel.doctorQH.activity.UserMessageActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackFree;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;

public class PersonalFragment extends BaseFragment implements View.OnClickListener {
    private TextView user_name;
    private SharedPreferences prefs;
    private String token, name, hos_code, identy_id;
    private ImageView message_tips;
    private AppCompatActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hometab_personnal, container, false);
        user_name = (TextView) view.findViewById(R.id.personal_name);
        user_name.setOnClickListener(this);
        view.findViewById(R.id.my_hospital).setOnClickListener(this);
        view.findViewById(R.id.personal_information).setOnClickListener(this);
        view.findViewById(R.id.modify_password).setOnClickListener(this);
        view.findViewById(R.id.personal_family).setOnClickListener(this);
        view.findViewById(R.id.personal_message).setOnClickListener(this);
        view.findViewById(R.id.medical_card).setOnClickListener(this);
        view.findViewById(R.id.permission_set).setOnClickListener(this);
        view.findViewById(R.id.gesture_password).setOnClickListener(this);
        message_tips = (ImageView) view.findViewById(R.id.personal_message_tips);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gesture_password:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        String name = prefs.getString("remenber_user_name_for_auto", null);
                        String pwd = prefs.getString("remenber_password_for_auto", null);
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                            Toast.makeText(mActivity, "使用密码登录之后才能设置手密码。", Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(mActivity, GesturePasswordSettingActivity.class);
                            startActivity(intent);
                            mActivity.overridePendingTransition(0, 0);
                        }
                    }
                });
                break;
            //姓名
            case R.id.personal_name:
                if (!checkUserInfo()) {
                    loginAndCallback(new Runnable() {
                        @Override
                        public void run() {
                            refreshViews();
                        }
                    });
                }
                break;
            // 我就诊过的医院
            case R.id.my_hospital:
                Intent intent1 = new Intent(mActivity, MyHospitalActivity.class);
                startActivity(intent1);
                mActivity.overridePendingTransition(0, 0);
                break;
            //个人信息
            case R.id.personal_information:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent2 = new Intent(mActivity, UserInfoActivity.class);
                        startActivity(intent2);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            //修改密码
            case R.id.modify_password:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent2 = new Intent(mActivity, ChangePasswordActivity.class);
                        startActivity(intent2);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            //家庭成员
            case R.id.personal_family:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent2 = new Intent(mActivity, ContactActivity.class);
                        startActivity(intent2);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            //权限设置
            case R.id.permission_set:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent2 = new Intent(mActivity, PermissionSettingActivity.class);
                        intent2.putExtra("identyId", identy_id);
                        startActivity(intent2);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            //个人消息
            case R.id.personal_message:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent messageIntent = new Intent(mActivity, UserMessageActivity.class);
                        startActivity(messageIntent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });

                break;
            //电子医保卡
            case R.id.medical_card:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(hos_code)) {
                            Intent intent2 = new Intent(mActivity, ChooseHospitalActivity.class);
                            intent2.putExtra("startActivityForResult", true);
                            startActivityForResult(intent2, 1);
                        } else {
                            Intent intent3 = new Intent(mActivity, MedicalCardActivity.class);
                            startActivity(intent3);
                        }
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent2 = new Intent(mActivity, MedicalCardActivity.class);
                    startActivity(intent2);
                    mActivity.overridePendingTransition(0, 0);
                }
                break;
        }
    }

    private void refreshViews() {
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        hos_code = prefs.getString("hospital_code", null);
        identy_id = prefs.getString("identyId", null);
        name = prefs.getString("user_name", null);
        user_name.setText(TextUtils.isEmpty(name) ? (checkUserInfo() ? name : "未登录") : name);
        getMessageCount(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void getMessageCount(Context context) {
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(context);
        identy_id = prefs.getString("identyId", "");
        token = prefs.getString("token", null);
        json.addProperty("identy_id", identy_id);
        json.addProperty("token", token);
        String url = "http://app.server.example:8088/rmc/mobile/web";
        httpRequest(url, json, "S_04012", new HttpRequestCallBackFree() {
            @Override
            public void error(Object msg) {
                message_tips.setVisibility(View.GONE);
            }

            @Override
            public void onReturnString(String json) {
                HttpRequestResult<MessageCount> obj = gson.fromJson(json,
                        new TypeToken<HttpRequestResult<MessageCount>>() {
                        }.getType());
                if (obj != null && obj.result == 1) {
                    if (obj.data != null && obj.data.notRead_count > 0) {
                        message_tips.setVisibility(View.VISIBLE);
                    } else {
                        message_tips.setVisibility(View.GONE);
                    }
                } else {
                    message_tips.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    public class MessageCount implements HttpRequestResult.DataCheck {
        public int notRead_count;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
