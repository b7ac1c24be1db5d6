/*
 * Collects a family member's name and 18-digit ID, checks them locally, and looks the person up on
 * the server with request "S_03011". If the server returns a match, the first entry's details are
 * passed in a bundle to a new AddFamilyConfirmFragment added on top of this screen. If no match
 * comes back, or the register link is tapped, RegisterActivity opens with the typed name and ID. A
 * successful registration refills the fields and offers to run the lookup again. AddFamilyInfo is
 * the type Gson fills from each returned entry.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.LoginActivity;
import com.valdavel.doctorQH.activity.RegisterActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * 增加家庭成员查询界面
 */
public class AddFamilyQueryFragment extends BaseFragment implements View.OnClickListener {

    private AppCompatActivity mActivity;
    private MaterialEditText user_name;
    private MaterialEditText identy_id;
    private Button sumbit;
    private String token;
    private TextView addFamilyHintView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Token sent with the lookup. Null if none is stored.
        token = prefs.getString("token", null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Changes the shared loading dialog's title to "正在查询..." before any request can show it.
        loadDialog.setTitleText("正在查询...");
        View view = inflater.inflate(R.layout.fragment_add_family_query, container, false);
        user_name = (MaterialEditText) view.findViewById(R.id.add_family_name);
        identy_id = (MaterialEditText) view.findViewById(R.id.add_family_pid);
        view.findViewById(R.id.register).setOnClickListener(this);
        sumbit = (Button) view.findViewById(R.id.add_family_btn);
        sumbit.setOnClickListener(this);
        addFamilyHintView = (TextView) view.findViewById(R.id.add_family_hint);
        // The hint string is parsed as HTML, so its markup shows as formatting.
        addFamilyHintView.setText(Html.fromHtml(getString(R.string.add_family_hint)));
        return view;
    }

    @Override
    public void onClick(View v) {
        // The submit button and the register link share this listener, told apart by view id. Any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.add_family_btn:// 提交添加成员信息
                submitFamilyMember();
                break;
            case R.id.register:// 跳转到注册
                registerUser();
                break;
        }
    }

    /**
     * 查询要添加的家庭成员信息
     */
    private void submitFamilyMember() {
        // An empty name stops here with an inline error. A valid entry clears any earlier error
        // message.
        if (TextUtils.isEmpty(user_name.getText().toString())) {
            user_name.setError("姓名不能为空");
            return;
        } else {
            user_name.setError(null);
        }
        // The ID must pass LoginActivity.validate18Idcard before any request is sent.
        if (!LoginActivity.validate18Idcard(identy_id.getText().toString())) {
            identy_id.setError("请输入正确的身份证号码");
            return;
        } else {
            identy_id.setError(null);
        }
        // 查询
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        object.addProperty("user_name", user_name.getText().toString());
        object.addProperty("identy_id", identy_id.getText().toString());
        object.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", object, "S_03011", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                // The TypeToken makes Gson build each data_list entry as an AddFamilyInfo, so the
                // cast below holds.
                HttpRequestResult result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<AddFamilyInfo>>() {
                }.getType());

                // A null parse result is dropped without any message.
                if (result != null) {
                    if (result.result == 1) {
                        // 成功
                        if (result.data_list != null && result.data_list.size() > 0) {
                            // Only the first entry is used when several come back.
                            AddFamilyInfo familyInfo = (AddFamilyInfo) result.data_list.get(0);

                            // These keys must match the ones AddFamilyConfirmFragment reads in
                            // onCreate.
                            Bundle bundle = new Bundle();
                            bundle.putString("user_name", familyInfo.name);
                            bundle.putString("sex", familyInfo.sex);
                            bundle.putString("identy_id", familyInfo.identyId);
                            bundle.putString("phone", familyInfo.phone);

                            AddFamilyConfirmFragment addFamilyConfirmFragment = new AddFamilyConfirmFragment();
                            addFamilyConfirmFragment.setArguments(bundle);

                            // add, not replace, leaves this fragment in the container under the
                            // confirm screen.
                            mActivity.getSupportFragmentManager().beginTransaction().add(R.id.subscribe_doctor_list, addFamilyConfirmFragment).commit();
                        } else {
                            registerUser();
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                }
            }
        });
    }

    /**
     * 跳转到注册界面
     */
    private void registerUser() {
        Intent mIntent = new Intent(mActivity, RegisterActivity.class);
        // Passes launch mode 2 and the current inputs so the registration form can be prefilled.
        // Request code 4 is matched in onActivityResult.
        mIntent.putExtra("openFlag", 2);
        mIntent.putExtra("userName", user_name.getText().toString());
        mIntent.putExtra("identyId", identy_id.getText().toString());
        startActivityForResult(mIntent, 4);
        mActivity.overridePendingTransition(R.anim.push_up_in, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 4 with a data intent is handled. Cancelled
        // registrations leave the fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4 && data != null) {
                String username = data.getStringExtra("userName");
                // Empty extras leave the user's own input in place.
                if (!TextUtils.isEmpty(username)) {
                    user_name.setText(username);
                }
                String identyId = data.getStringExtra("identyId");
                if (!TextUtils.isEmpty(identyId)) {
                    identy_id.setText(identyId);
                }
                new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE).setContentText("是否立即添加家庭成员？").setConfirmText("添加").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // Passing the submit button makes onClick take the add_family_btn branch,
                        // which validates the fields again and runs the lookup.
                        AddFamilyQueryFragment.this.onClick(sumbit);
                    }
                }).setCancelText("取消").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                }).show();
            }
        }
    }

    /**
     * 添加信息家庭成员
     */
    public class AddFamilyInfo implements HttpRequestResult.DataCheck {
        public String cityName;
        public String identyId;
        public String name;
        public String cityCode;
        public String age;
        public String sex;
        public String phone;
        public String createDate;

        @Override
        public boolean checkValidity() {
            // Always reports false.
            return false;
        }
    }
}
