/*
 * Drives a registration screen where the user enters name, ID, phone, city, hospital and password,
 * requests an SMS code, then submits. getCodeEvent sends an A_0100 request; on success it locks
 * the name, ID and phone fields and starts a 60-second resend countdown. onClickEvent validates
 * the form and sends A_0101 to check the code. On success, verificationCodeHandler sends the
 * T_00010 registration request, using the name, ID and phone that onClickEvent stored in fields,
 * so the two must run in that order. City and hospital come back from picker screens through
 * onActivityResult, and in family mode the registered name and ID go back to the caller.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.Result;
import com.valdavel.doctorQH.view.StringPickerDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends BaseAppCompatActivity {

    /**
     * Values for the "openFlag" intent extra; any other value, or a missing extra, is treated like
     * the default flow because only FAMILY_OPEN_FLAG is checked.
     */
    public static final int DEFULT_OPEN_FLAG = 1;
    public static final int FAMILY_OPEN_FLAG = 2;

    /**
     * In family mode, onCreate prefills name and ID from the intent, and a successful registration
     * returns name and ID to the caller with RESULT_OK.
     */
    private int openFlag = DEFULT_OPEN_FLAG;

    /**
     * Supplies the "token" sent with every request and the saved hospital name and code used to
     * preset the hospital field.
     */
    private SharedPreferences prefs;
    private String token;
    private TimeCount timeCount;
    /**
     * Holds the ID number as captured when the user last passed validation; the registration
     * request and the family-mode result use this copy, not the live field text.
     */
    private String register_id;
    private String phoneNumber;
    private String register_name;
    /**
     * Response payload of the registration request; identity_no is read only when the chosen ID
     * type is neither null nor "01", and it is shown as the account to copy.
     */
    class RegisterResult implements HttpRequestResult.DataCheck{
        String identity_no;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    private MaterialEditText register_person_name;//身份证姓名
    private MaterialEditText register_id_type;//证件类型
    private MaterialEditText register_person_id;//身份证号
    private MaterialEditText register_input_phone;//手机号
    private MaterialEditText register_verification_code;//验证码
    private MaterialEditText register_input_pwd;//密码
    private MaterialEditText register_confirm_pwd;//确认密码
    private MaterialEditText register_hospital;//医院
    private MaterialEditText register_birthday;//出生日期
    private MaterialEditText register_sex;//性别

    private MaterialEditText register_person_city;
    private MaterialEditText register_reference;

    /**
     * Set only from the city picker result; onClickEvent refuses to continue while it is empty.
     */
    private String cityCode;
    private CheckBox register_radiobutton;
    /**
     * Starts from the saved "hospital_code" preference and is replaced by the hospital picker
     * result; an empty value blocks submission.
     */
    private String hosCode;

    /**
     * Shared by every instance and filled once; each item pairs a code sent to the server ("1" or
     * "2") with the label shown in the picker.
     */
    private static List<StringPickerDialog.StringPickerItem> sexOptions = new ArrayList<>(2);

    static
    {
        sexOptions.add(new StringPickerDialog.StringPickerItem("1","男"));
        sexOptions.add(new StringPickerDialog.StringPickerItem("2","女"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // A missing extra falls back to the default flow.
        openFlag = getIntent().getIntExtra("openFlag", DEFULT_OPEN_FLAG);
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token  = prefs.getString("token", null);
        initActionBar();

        // The button that TimeCount disables and relabels during the resend countdown.
        get_cdoe = (TextView)findViewById(R.id.register_click_get_cdoe);

        register_input_phone = (MaterialEditText)findViewById(R.id.register_input_phone);
        register_verification_code = (MaterialEditText)findViewById(R.id.register_verification_code);
        register_person_id = (MaterialEditText)findViewById(R.id.register_person_id);
        register_input_pwd = (MaterialEditText)findViewById(R.id.register_input_pwd);
        register_confirm_pwd = (MaterialEditText)findViewById(R.id.register_confirm_pwd);
        register_radiobutton = (CheckBox) findViewById(R.id.register_radiobutton);

        register_person_city = (MaterialEditText)findViewById(R.id.register_person_city);

        register_person_name = (MaterialEditText)findViewById(R.id.register_person_name);
        register_reference = (MaterialEditText)findViewById(R.id.register_reference);
        register_hospital = (MaterialEditText)findViewById(R.id.register_hospital);
        register_id_type = (MaterialEditText)findViewById(R.id.register_id_type);
        // Hidden until getIdTypeConfig receives a non-empty list of types, so by default
        // getIdentityType returns null and the "01"-style path is taken.
        register_id_type.setVisibility(View.GONE);
        register_birthday = (MaterialEditText)findViewById(R.id.register_birthday);
        register_sex = (MaterialEditText)findViewById(R.id.register_sex);

        hosCode = prefs.getString("hospital_code",null);
        String hospital_name = prefs.getString("hospital_name",null);
        // The name is shown only if one was saved; the code in hosCode alone decides whether
        // submission is allowed.
        if(hospital_name!=null){
            register_hospital.setText(hospital_name);
        }

        if(FAMILY_OPEN_FLAG == openFlag){
            String str = getIntent().getStringExtra("userName");
            if(!TextUtils.isEmpty(str)){
                register_person_name.setText(str);
            }
            str = getIntent().getStringExtra("identyId");
            // A prefilled ID is used only if it passes the 18-digit check; otherwise the field
            // stays empty for the user to fill.
            if(!TextUtils.isEmpty(str) && LoginActivity.validate18Idcard(str))
                register_person_id.setText(str);
        }

        // 城市选择器
        register_person_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, ChooseCityActivity02.class);
                // Request code 0 is read back in onActivityResult as the city choice.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_up_in, 0);
            }
        });

        register_hospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, ChooseHospitalActivity.class);
                intent.putExtra("startActivityForResult", true);
                // Request code 1 is read back in onActivityResult as the hospital choice.
                startActivityForResult(intent, 1);
                overridePendingTransition(0, 0);
            }
        });

        register_id_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only after getIdTypeConfig has filled idTypeOptions.
                if(idTypeOptions!= null && !idTypeOptions.isEmpty())
                    showTextViewPicker("请选择证件类型", register_id_type, idTypeOptions);
            }
        });

        register_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerYMD(register_birthday, "请选择出生日期");
            }
        });

        register_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sexOptions!= null && !sexOptions.isEmpty())
                    showTextViewPicker("请选择性别", register_sex, sexOptions);
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown each time the window attaches; agreeing just closes the notice, while cancelling
        // also closes the whole screen.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("注册须知")
                .setContentText("本APP需要您实名制注册，如果您的注册信息与院内信息不一致，您将不能使用平台给您提供的各项服务，敬请实名制注册！")
                .setConfirmText("同意")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .setCancelText("取消")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }).show();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        // The custom title bar fills the whole action bar area.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView)view.findViewById(R.id.title_text)).setText(R.string.register);
    }
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * One item of the ID type list from S_00007; code and text become picker items, and order_no
     * is not read here.
     */
    class IdType implements HttpRequestResult.DataCheck{
        String order_no;
        String code;
        String text;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    private List<StringPickerDialog.StringPickerItem> idTypeOptions;
    private TextView get_cdoe;

    @SuppressLint("HandlerLeak")
    private Handler verificationCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadDialog.setTitleText("验证成功,注册中...");
            JsonObject jsonObject = new JsonObject();
            // The tag holds the selected type code, as getIdTypeConfig writes it; null when no
            // type list was loaded.
            String identityType = (String)register_id_type.getTag(R.id.string_picker_tag);
            String birthDay = register_birthday.getText().toString();
            String sex = (String)register_sex.getTag(R.id.string_picker_tag);

            // Birthday and sex are checked only for a non-null type other than "01", with a toast
            // for each one missing.
            if(identityType == null || identityType.equals("01")){

            }else{
                if(TextUtils.isEmpty(birthDay)){
                    Toast.makeText(mContext, "请选择出生日期！", Toast.LENGTH_LONG).show();
                }
                if(TextUtils.isEmpty(sex)){
                    Toast.makeText(mContext, "请选择性别！", Toast.LENGTH_LONG).show();
                }
            }

            // id_type is left out entirely when there is no type, while birthday and sex are added
            // even when empty.
            if(identityType!=null)jsonObject.addProperty("id_type", identityType);
            jsonObject.addProperty("brithDate", birthDay);
            jsonObject.addProperty("sex", sex);
            jsonObject.addProperty("identyId", register_id);
            jsonObject.addProperty("password", register_input_pwd.getText().toString());
            jsonObject.addProperty("name", register_name);
            jsonObject.addProperty("cityCode", cityCode);
            jsonObject.addProperty("phone", phoneNumber);
            String reference = register_reference.getText().toString();
            if(!TextUtils.isEmpty(reference))jsonObject.addProperty("reference", reference);
            if(!TextUtils.isEmpty(hosCode))jsonObject.addProperty("hoscode", hosCode);
            jsonObject.addProperty("sys_type", "android");
            // Falls back to "1.0.0" when the app version name cannot be read.
            jsonObject.addProperty("sys_version", DoctorUtil.getVersionName(mContext, "1.0.0"));
            jsonObject.addProperty("token", token);
            // the password is left out of the log
            JsonObject logObject = new JsonObject();
            for(Map.Entry<String, JsonElement> entry : jsonObject.entrySet()){
                if(!"password".equals(entry.getKey()))logObject.add(entry.getKey(), entry.getValue());
            }
            LogUtil.e("T_00010", logObject.toString());
            httpRequest("http://app.registration.example:8088/rmc/mobile/web", jsonObject, "T_00010", new HttpRequestCallBackSimple(RegisterActivity.this) {
                @Override
                public void onReturnString(String returnString) {
                    LogUtil.e("T_00010","returnString:"+returnString);
                    HttpRequestResult<RegisterResult> result
                            = gson.fromJson(returnString, new TypeToken<HttpRequestResult<RegisterResult>>(){}.getType());
                    // A result code of 1 means success; anything else, or an unparsable response,
                    // goes to error().
                    if(result != null && result.result == 1){
                        // Null or "01" type: one button closes the dialog and the screen; any
                        // other type gets an account number to copy.
                        if(identityType == null || TextUtils.equals(identityType, "01")){
                            new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(result.message)
                                    .setConfirmText("确认")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.cancel();
                                            // Hands the registered name and ID back to the caller,
                                            // which can use them after the screen finishes.
                                            if(FAMILY_OPEN_FLAG == openFlag){
                                                Intent data = new Intent();
                                                data.putExtra("userName",register_name);
                                                data.putExtra("identyId",register_id);
                                                setResult(RESULT_OK,data);
                                            }
                                            finish();
                                            overridePendingTransition(0,0);
                                        }
                                    })
                                    .show();
                        }else{
                            // Captured as final so the click listener can copy it; copying does
                            // not dismiss the dialog, so the user can retry, and only "关闭" ends
                            // the screen.
                            final String returnIdentityNo = result.data.identity_no;
                            new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(result.message)
                                    .setConfirmText("复制账号")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            if(DoctorUtil.copyText(mContext, returnIdentityNo)){
                                                Toast.makeText(mContext, "登录账号已复制到剪贴板", Toast.LENGTH_LONG).show();
                                            }else{
                                                Toast.makeText(mContext, "复制失败，请重试或者手动记录登录账号！", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .setCancelText("关闭")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            if(FAMILY_OPEN_FLAG == openFlag){
                                                Intent data = new Intent();
                                                data.putExtra("userName",register_name);
                                                data.putExtra("identyId",register_id);
                                                setResult(RESULT_OK,data);
                                            }
                                            finish();
                                            overridePendingTransition(0,0);
                                        }
                                    })
                                    .show();
                        }

                    }else{
                        // Uses the server message when present, else a generic failure text; a
                        // null result also lands here.
                        String message = result == null ? null : result.message;
                        if(TextUtils.isEmpty(message)){
                            message = "失败";
                        }
                        error(message);
                    }
                }
            });

        }

    };

    /**
     * Loads the list of ID types (S_00007) and, when the list is non-empty, shows the type field
     * with the first type selected.
     */
    private void getIdTypeConfig(){
        loadDialog.setTitleText("正在初始化...");
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        httpRequest("http://app.registration.example:8088/rmc/mobile/web", jsonObject, "S_00007", new HttpRequestCallBackSimple(this) {

            @Override
            public void error(Object message) {
                register_id_type.setVisibility(View.GONE);
                register_id_type.setText("");
                register_id_type.setTag(R.id.string_picker_tag, null);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_00007", returnString);
                HttpRequestResult<IdType> result
                        = gson.fromJson(returnString, new TypeToken<HttpRequestResult<IdType>>(){}.getType());
                if (result != null && result.result == 1) {
                    final ArrayList<IdType> list = result.data_list;
                    if(list!=null && !list.isEmpty()){
                        // Each server item becomes a picker item with the same code and label,
                        // kept in server order.
                        idTypeOptions = new ArrayList<>(list.size());
                        for(IdType item: list){
                            idTypeOptions.add(new StringPickerDialog.StringPickerItem(item.code, item.text));
                        }
                        register_id_type.setVisibility(View.VISIBLE);
                        // The first type is preselected; for example, if the list starts with code
                        // "01", the form behaves as type "01" until the user changes it.
                        register_id_type.setText(list.get(0).text);
                        register_id_type.setTag(R.id.string_picker_tag, list.get(0).code);
                    }else{
                        error(null);
                    }
                } else {
                    String message = result == null ? null : result.message;
                    if(TextUtils.isEmpty(message)){
                        message = "失败";
                    }
                    error(message);
                }
            }
        });
    }

    private String getIdentityType(){
        // Returns the code stored in the tag, not the label shown in the field.
        return (String)register_id_type.getTag(R.id.string_picker_tag);
    }
    /**
     * Checks the form fields in screen order and stops at the first failure, marking that field;
     * only a fully valid form sends A_0101 to verify the SMS code.
     */
    public void onClickEvent(View view) {
        //check name
        if(!register_person_name.validate("^[\u4e00-\u9fa5]{1,}$", "请输入您的真实姓名"))
            return;

        String identityType = getIdentityType();
        String identityNo = register_person_id.getText().toString();
        // The ID is checked only for type "01", and passes if any one of the 18-digit, Hong Kong
        // or temporary card checks accepts it; other types accept any text.
        if(TextUtils.equals(identityType, "01")){
            if(!LoginActivity.validate18Idcard(identityNo) &&
                    !DoctorUtil.checkHongKongIDCard(identityNo) &&
                    !DoctorUtil.checkTempCard(identityNo)){
                register_person_id.setError("请输入正确的身份证号码");
                return;
            }
        }

        register_person_id.setError(null);
        // Name, ID and phone are stored here, before the remaining checks, and are the values the
        // registration handler sends later.
        register_id = register_person_id.getText().toString();

        phoneNumber = register_input_phone.getText().toString();
        register_name = register_person_name.getText().toString();
        //check 短信验证码
        if(TextUtils.isEmpty(register_verification_code.getText().toString())){
            register_verification_code.setError("短信验证码不能为空");
            return;
        }
        register_verification_code.setError(null);

        if(TextUtils.isEmpty(hosCode)){
            register_hospital.setError("请选择医院");
            return;
        }

        if(TextUtils.isEmpty(cityCode)){
            register_person_city.setError("请选择所在城市");
            return;
        }
        register_person_city.setError(null);

        // Both entries go through the same pattern and length rule before being compared for
        // equality.
        if(!register_input_pwd.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}", "6-18位,只能包含数字 大小写字母 下划线"))
            return;
        if(!register_confirm_pwd.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}", "6-18位,只能包含数字 大小写字母 下划线"))
            return;
        if(!register_confirm_pwd.getText().toString().equals(register_input_pwd.getText().toString())){
            register_confirm_pwd.setError("兩次密码不一致");
            return;
        }
        register_confirm_pwd.setError(null);

        if(!register_radiobutton.isChecked()){
            // An empty error text still marks the checkbox so the unticked agreement is flagged.
            register_radiobutton.setError("");
            return;
        }
        register_radiobutton.setError(null);
        loadDialog.setTitleText("手机验证中...");
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", register_id);
        jsonObject.addProperty("phone", phoneNumber);
        jsonObject.addProperty("vcode", register_verification_code.getText().toString());
        jsonObject.addProperty("channel", "000000");
        jsonObject.addProperty("token", token);
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", jsonObject, "A_0101", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                Result result = gson.fromJson(returnString, Result.class);
                if (result != null && result.result == 1) {
                    // Continues in verificationCodeHandler, which sends the registration request.
                    verificationCodeHandler.sendEmptyMessage(1);
                } else {
                    error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Requests an SMS code for the entered phone after checking the name and requiring an ID that
     * passes the 18-digit check.
     */
    public void getCodeEvent(View view) {
        //check name
        if(!register_person_name.validate("^[\u4e00-\u9fa5]{1,}$", "请输入您的真实姓名"))
            return;

        //check 身份证号
        if(!LoginActivity.validate18Idcard(register_person_id.getText().toString())) {
            register_person_id.setError("请输入正确的身份证号码");
            return;
        }
        register_person_id.setError(null);
        register_id = register_person_id.getText().toString();

        phoneNumber = register_input_phone.getText().toString();
        register_name = register_person_name.getText().toString();

        loadDialog.setTitleText("获取验证码中...");
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", register_id);
        jsonObject.addProperty("phone", phoneNumber);
        jsonObject.addProperty("channel", "000000");
        jsonObject.addProperty("token", token);
        // service_type is sent only when the running package name matches this exact value.
        if(getPackageName().equals("com.valdavel.doctorQH")) {
            jsonObject.addProperty("service_type", "QH");
        }
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", jsonObject, "A_0100", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                Result result = gson.fromJson(returnString, new TypeToken<Result>() {
                }.getType());
                if (result != null && result.result == 1) {
                    // Locks name, ID and phone so they can no longer be edited after the code is
                    // sent.
                    register_person_name.setFocusable(false);
                    register_person_name.setFocusableInTouchMode(false);
                    register_person_id.setFocusable(false);
                    register_person_id.setFocusableInTouchMode(false);
                    register_input_phone.setFocusable(false);
                    register_input_phone.setFocusableInTouchMode(false);
                    // Runs for 60 000 ms and ticks every 1 000 ms, so the button counts down about
                    // 60 seconds before it is enabled again.
                    timeCount = new TimeCount(60000, 1000);
                    timeCount.start();
                    Toast.makeText(getApplicationContext(), String.format("验证码已经发送到 %s 上", phoneNumber), Toast.LENGTH_SHORT).show();
                } else {
                    String message = result == null ? null : result.message;
                    if(TextUtils.isEmpty(message)){
                        message = "失败";
                    }
                    error(message);
                }
            }
        });
    }

    public void onAgreeMentEvent(View view) {
       startActivity(new Intent(this, RegisterAgreeMentActivity.class));
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running countdown from calling onTick or onFinish on this screen's
        // views after it is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
        super.onDestroy();
    }

    /**
     * Drives the resend button: disabled with a seconds countdown while running, enabled with its
     * normal label when done.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            get_cdoe.setEnabled(true);
            get_cdoe.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_cdoe.setEnabled(false);
            // Integer division gives whole seconds left; for example, 59 400 ms shows 59.
            get_cdoe.setText("重新获取(" + millisUntilFinished / 1000 + ")秒后");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those used by the city (0) and hospital (1) click listeners; results
        // other than RESULT_OK leave the current values unchanged.
        switch (requestCode){
            case 0:
                if(resultCode == RESULT_OK){
                    String city_name = data.getStringExtra("city_name");
                    // cityCode is the value onClickEvent requires; the shown name is only for
                    // display.
                    cityCode = data.getStringExtra("city_code");
                    register_person_city.setText(city_name);
                    register_person_city.setError(null);
                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    // Replaces any hospital code read from preferences.
                    hosCode = data.getStringExtra("hospital_code");
                    String name = data.getStringExtra("hospital_name");
                    register_hospital.setText(name);
                }
                break;
        }
    }
}
