/*
 * Runs the login screen. It restores a remembered ID and password from shared preferences, checks
 * the typed ID and password locally, and sends login or one-time-code requests through the base
 * class's httpRequest. There are three kinds of login, and all of them go through doLogin: NORMAL
 * uses the typed password, GESTURE uses credentials saved for automatic login after a gesture
 * check, and VERIFY uses a code entered on the custom keyboard. On success, doLogin saves
 * credentials through rememberUser, and saves the token, role and profile to preferences and the
 * user to the local database. It then reaches goHomePage either directly or after PushAgentTask
 * has moved the push alias. Every failure reaches errorHandler, whose counter locks the login
 * button for a countdown after three failures.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.lib.keyboard.CdxtKeyboard;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.service.ChatMessageService;
import com.valdavel.doctorQH.service.VideoMessageService;
import com.valdavel.message.CdxtMessageService;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DatabaseHelper;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Encryptor;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.Personal;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.proguard.k;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONException;

public class LoginActivity extends BaseAppCompatActivity implements CustomButtonListener<Personal> {

    /**
     * Static so the push library's registration callback can be reached outside this instance; it
     * is set in setPushAgent and cleared in onDestroy.
     */
    public static IUmengRegisterCallback mRegisterCallback;
    /**
     * Login type codes passed to doLogin. GESTURE is also stored under "remenber_encrypt_method"
     * to mark saved values as written with Encryptor.
     */
    private static final int NORMAL = 1;
    private static final int GESTURE = 2;
    private static final int VERIFY = 3;
    private TextView versionTextView;
    private MaterialEditText login_account_input,login_pwd_input;
    private CheckBox remember_password;
    private SharedPreferences prefs;
    private DatabaseHelper dbHandler;
    private ArrayList<Personal> personals;
    private ListPopupWindow popupWindow;
    private PersonalAdapter adapter;
    private Button btnLogin;
    /**
     * identy_id holds the full ID while the account field may show a masked form. pre_identy_id is
     * the ID of the last user whose profile was saved, read once in onCreate. token is read once
     * and sent with every request.
     */
    private String pre_identy_id,identy_id,token;
    private PushAgent pushAgent;
    private SweetAlertDialog loadDialog;
    private Handler mHandler = new Handler();
    /**
     * Created on the main thread, so messages sent from request callbacks show the dialog on the
     * UI thread. Every failure path, including the offline check in doLogin, counts toward the
     * lockout.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Trace: the third failure resets the count, sets 10 and runs the timer at once. The
            // first run drops the value to 9 and shows it, and each later second takes one more,
            // so the button stays locked about nine seconds.
            failedCount++;
            if(failedCount >= 3){
                failedCount = 0;
                loginButtonLockedTime = 10;
                loginButtonLocked = true;
                mHandler.post(loginLockTimer);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses in goHomePage between returning a result and opening the home page. It also
        // turns off the double-back exit.
        isForResult = getIntent().getBooleanExtra("is_for_result", false);
        // The custom keyboard is set up before the layout and released in onDestroy.
        CdxtKeyboard.init(this, normalInputListener);
        setContentView(R.layout.activity_login);
        initActionBar();

        versionTextView = (TextView) findViewById(R.id.version_text);
        versionTextView.setText("V" + DoctorUtil.getVersionName(this,"1.0.0"));
        loadDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setTitleText("登录中...");
        loadDialog.setCancelable(false);

        // All login state lives in this one private preferences file, which is shared by every
        // method below.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        pre_identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token",null);
        dbHandler = new DatabaseHelper(this);
        personals = dbHandler.selectUser();

        login_account_input = (MaterialEditText) findViewById(R.id.login_account_input);

        // Focusing the account field while it holds text wipes it, so a masked ID cannot be
        // half-edited. Text typed afterwards contains no "*" and differs from identy_id, so the
        // login branch takes it as the new ID.
        login_account_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && login_account_input.getText().length() > 0) {
                    login_pwd_input.clearFocus();
                    login_account_input.setText(null);
                    login_account_input.requestFocus();
                }
            }
        });

        String remenber_user_name = getRememberedUerName();
        if (remenber_user_name != null) {
            identy_id = remenber_user_name;
            // Each digit with six digits before it and four after it becomes '*'. An 18-digit ID
            // shows its first 6 and last 4 digits. If the last character is 'X', only positions 6
            // to 12 are masked, because the lookahead needs four digits.
            login_account_input.setText(remenber_user_name.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
        }

        login_pwd_input = (MaterialEditText)findViewById(R.id.login_pwd_input);
        // Only under this package name is the password field kept from taking focus on touch,
        // which keeps the system keyboard closed. A click then opens the custom keyboard with the
        // cursor at the end.
        if(getPackageName().equals("com.valdavel.doctorQH")) {
            login_pwd_input.setFocusableInTouchMode(false);
            login_pwd_input.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login_account_input.clearFocus();
                    hideSoftKeyboard();
                    login_pwd_input.setSelection(login_pwd_input.getText().length());
                    CdxtKeyboard.setOnTextInputListener(normalInputListener);
                    CdxtKeyboard.show(login_pwd_input, 3);
                }
            });
        }
        remember_password = (CheckBox) findViewById(R.id.remember_password);
        // A restored password also ticks the checkbox, so logging in with it saves it again.
        String remenber_password = getRememberedPassword();
        if (remenber_password != null) {
            login_pwd_input.setText(remenber_password);
            remember_password.setChecked(true);
        }

        btnLogin = (Button) findViewById(R.id.login_confirm_btn);

        // Touching any of these views hides the custom keyboard.
        setTouchHiddenViews(findViewById(R.id.root_view),
                findViewById(R.id.login_account_tips),
                versionTextView,
                login_account_input,
                remember_password,
                btnLogin);

        setPushAgent();
        // Passes the previous ID twice with flag "0": the alias is removed and added again, and
        // onPostExecute does not navigate.
        new PushAgentTask().execute(new String[]{pre_identy_id,pre_identy_id,"0"});
        UmengRegistrar.getRegistrationId(this);
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = getLayoutInflater().inflate(R.layout.layout_title_bar, null);

        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The custom view's parent toolbar gets zero content insets so the title bar spans the
        // full width.
        Toolbar parent = (Toolbar) customView.getParent();//first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0, 0);//set padding programmatically to 0dp
        TextView textView = (TextView) customView.findViewById(R.id.title_text);
        textView.setText(R.string.login);
    }

    /**
     * The popup is built only on the first call. The list is reversed in place once, and the
     * adapter shares that list, so deletions from onButtonClickListner show up directly.
     */
    public void onPromptEvent(View view){
        if (popupWindow == null) {
            popupWindow = new ListPopupWindow(LoginActivity.this);
            Collections.reverse(personals);
            adapter = new PersonalAdapter(LoginActivity.this, personals);
            adapter.setCustomButtonListener(LoginActivity.this);
            popupWindow.setAdapter(adapter);
            popupWindow.setAnchorView(login_account_input);
            popupWindow.setWidth(popupWindow.WRAP_CONTENT);
            popupWindow.setHeight(popupWindow.WRAP_CONTENT);
            popupWindow.setModal(true);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popupWindow.dismiss();
                    // The chosen entry sets the full identy_id and shows it masked. Focus leaves
                    // the account field first, so its focus listener does not wipe the text; the
                    // password is then cleared for fresh entry.
                    Personal personal = (Personal) parent.getItemAtPosition(position);
                    identy_id = personal.identyId;
                    login_account_input.clearFocus();
                    login_pwd_input.requestFocus();
                    login_account_input.setText(personal.identyId.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
                    login_pwd_input.setText(null);
                }
            });
        }
        popupWindow.show();
    }

    private void setTouchHiddenViews(View... views){
        for(View view:views){
            view.setOnTouchListener(onTouchListener);
        }
    }

    public void onClickEvent(View view){
        switch (view.getId()){
            case R.id.login_confirm_btn:

                if(loginButtonLocked){
                    // While locked, the toast shows the seconds left from loginButtonLockedTime.
                    Toast.makeText(mContext,loginButtonLockedTime + "秒后重试",Toast.LENGTH_SHORT).show();;
                    return;
                }

                String login_account = login_account_input.getText().toString();
                // The field text replaces identy_id unless it is a masked form of the stored ID.
                // Example: identy_id is the full remembered ID and the field shows the masked form
                // with "*", so the full ID is kept. If the field holds an unmasked ID that
                // differs, it is taken instead.
                if(TextUtils.isEmpty(identy_id) || identy_id.contains("*") || (!login_account.contains("*") && !TextUtils.equals(identy_id,login_account))){
                    identy_id = login_account;
                }
                // Accepts an 18-digit mainland ID, or either of the two card forms checked in
                // DoctorUtil.
                if (!validate18Idcard(identy_id) && !DoctorUtil.checkHongKongIDCard(identy_id)&&!DoctorUtil.checkTempCard(identy_id)) {
                    login_account_input.setError("请输入正确的身份证号码");
                    return;
                }
                login_account_input.setError(null);
                // The pattern asks for 6 to 18 characters with at least one digit, letter or
                // underscore. On a mismatch the field shows the error text and login stops.
                if (!login_pwd_input.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}","6-18位,只能包含数字大小写字母下划线")) {
                    return;
                }
                login_account_input.setError(null);
                // Type 1 is NORMAL, so rememberUser will also save the auto-login credentials.
                doLogin(identy_id, login_pwd_input.getText().toString(),1);
                break;
            case R.id.login_mobile_find_pwd:
                // Both answers open FindPasswordActivity and differ only in the isNewPhone extra.
                new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("是否选择使用新手机号码？")
                        .setConfirmText("是")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                                intent.putExtra("isNewPhone", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        })
                        .setCancelText("否")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                                intent.putExtra("isNewPhone", false);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        })
                        .show();
                break;
            case R.id.login_register_new_account:
                startActivity(new Intent(this,RegisterActivity.class));
                overridePendingTransition(0,0);
                break;
            case R.id.gesture_password:
                String gesture_password = prefs.getString("gesture_password", null);
                // The gesture check needs a stored gesture pattern. The result comes back to
                // onActivityResult under request code 11.
                if (gesture_password == null || gesture_password.length() == 0) {
                    Toast.makeText(mContext, "您还未设置手势密码或手势密码已失效，请登录重新设置！", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, GesturePasswordCheckActivity.class);
                intent.setPackage(getPackageName());
                startActivityForResult(intent, 11);
                break;
            case R.id.random_password:
                // Uses the same ID rule as the login branch and updates identy_id. Unlike login,
                // this path accepts only the 18-digit and Hong Kong forms.
                getInputIndentId();
                if (!validate18Idcard(identy_id) && !DoctorUtil.checkHongKongIDCard(identy_id)) {
                    login_account_input.setError("请输入正确的身份证号码");
                    return;
                }
                login_account_input.setError(null);
                getRandomPassword(identy_id);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CdxtKeyboard.release();
        mRegisterCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a passed gesture check, logs in with the auto-login pair as GESTURE, so
        // rememberUser leaves that pair unchanged.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            identy_id = getRememberedUerNameForAUTO();
            doLogin(identy_id, getRememberedPasswordForAUTO(),GESTURE);
        }
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CdxtKeyboard.hideKeyboard();
            // Returning false lets the touch still reach the view's normal handling.
            return false;
        }
    };

    /**
     * Writes the keyboard's string into the target field. Input exception tags 1 and 2 show a
     * toast; other tags and other exception types are ignored.
     */
    private CdxtKeyboard.OnTextInputListener normalInputListener = new CdxtKeyboard.OnTextInputListener() {
        @Override
        public void onTextInput(TextView textView, String encryptedMessage) {
            if(textView != null && encryptedMessage != null)
            textView.setText(encryptedMessage);
        }

        @Override
        public void error(Exception e) {
            if(e instanceof CdxtKeyboard.InputException){
                switch (((CdxtKeyboard.InputException) e).getTag()){
                    case 1:
                        Toast.makeText(mContext, "验证码未填写完整！", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(mContext, "存在空白验证码！", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Installed by showRandomPasswordInputDialog. A finished input hides the keyboard and logs in
     * with the string as a VERIFY password, without writing it into the field.
     */
    private CdxtKeyboard.OnTextInputListener verifyInputListener = new CdxtKeyboard.OnTextInputListener() {
        @Override
        public void onTextInput(TextView textView, String encryptedMessage) {
            CdxtKeyboard.hideKeyboard();
            doLogin(identy_id, encryptedMessage,VERIFY);
        }

        @Override
        public void error(Exception e) {
            if(e instanceof CdxtKeyboard.InputException){
                switch (((CdxtKeyboard.InputException) e).getTag()){
                    case 1:
                        Toast.makeText(mContext, "验证码未填写完整！", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(mContext, "存在空白验证码！", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Reads a stored value and decrypts it according to the method flag. The flag defaults to
     * NORMAL, which uses DoctorUtil; GESTURE uses Encryptor. A missing or empty value returns
     * null.
     */
    private String decryptSecretWord(String remenber_prefs_key){
        SharedPreferences keyPrefs = prefs;

        int crypt_method = keyPrefs.getInt("remenber_encrypt_method",NORMAL);

        String user_name = keyPrefs.getString(remenber_prefs_key, null);

        if(!TextUtils.isEmpty(user_name)) {
            if(crypt_method == GESTURE){
                return Encryptor.decrypt(user_name,"ENCRYPTION_KEY_PLACEHOLDER");
            }else {
                return DoctorUtil.decrypt(user_name);
            }
        }
        return null;
    }

    /**
     * Two pairs of keys: remenber_user_name and remenber_password fill the form, and the
     * "_for_auto" pair feeds gesture login.
     */
    private String getRememberedUerName(){
        return decryptSecretWord("remenber_user_name");
    }

    private String getRememberedPassword(){
        return decryptSecretWord("remenber_password");
    }

    private String getRememberedUerNameForAUTO(){
        return decryptSecretWord("remenber_user_name_for_auto");
    }

    private String getRememberedPasswordForAUTO(){
        return decryptSecretWord("remenber_password_for_auto");
    }

    /**
     * Same rule as the login branch. It sets identy_id, which the caller then reads.
     */
    private String getInputIndentId(){
        String login_account = login_account_input.getText().toString();
        if(TextUtils.isEmpty(identy_id) || identy_id.contains("*") || (!login_account.contains("*") && !TextUtils.equals(identy_id,login_account))){
            identy_id = login_account;
        }
        return identy_id;
    }

    /**
     * Requests a one-time code (T_00022) for the ID, with the token. service_type is added only
     * under this package name.
     */
    private void getRandomPassword(String identyId){
        JsonObject httpDefaultJsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        httpDefaultJsonParam.addProperty("identyId", identyId);
        httpDefaultJsonParam.addProperty("token", token);
        if(getPackageName().equals("com.valdavel.doctorQH")){
            httpDefaultJsonParam.addProperty("service_type", "QH");
        }
        httpRequest("http://api.example:8088/rmc/mobile/web", httpDefaultJsonParam, "T_00022", new HttpRequestCallBack() {
            @Override
            public void beforeRequest() {
                loadDialog.setTitleText("正在获取验证码...");
                loadDialog.show();
            }
            @Override
            public boolean afterRequest() {
                loadDialog.dismiss();
                return false;
            }
            @Override
            public void error(Object errorMessage) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = errorMessage;
                errorHandler.sendMessage(msg);
            }
            @Override
            public void onReturnString(String returnJsonString) {
                LogUtil.e("T_00022","returnString:"+returnJsonString);
                HttpRequestResult<PhoneCode> result = gson.fromJson(returnJsonString, new TypeToken<HttpRequestResult<PhoneCode>>(){}.getType());
                LogUtil.e("T_00022","returnData:"+result);
                // A result of 1 shows the server message and opens the code keyboard. Any other
                // result only shows the message.
                if(result.result == 1){
                    Toast.makeText(mContext,String.valueOf(result.message), Toast.LENGTH_LONG).show();
                    showRandomPasswordInputDialog();
                }else {
                    Toast.makeText(mContext,String.valueOf(result.message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showRandomPasswordInputDialog(){
        // Swaps the keyboard listener so the next finished input goes to doLogin as VERIFY.
        CdxtKeyboard.setOnTextInputListener(verifyInputListener);
        CdxtKeyboard.show(login_pwd_input, 8);

    }

    /**
     * Posts T_00020 with the ID, password, app version, platform and token. The type decides in
     * rememberUser whether the auto-login pair is saved.
     */
    private void doLogin(String identyId,String pwd,final int type){

        // A status of 0 is treated as offline. The message goes through errorHandler, so it also
        // counts toward the lockout.
        if (DoctorUtil.getConnectivityStatus(this) == 0) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = "网络异常,请检查网络设置!";
            errorHandler.sendMessage(msg);
            return;
        }
        JsonObject object = new JsonObject();
        object.addProperty("identyId",identyId);
        object.addProperty("password",pwd);
        object.addProperty("sys_version",DoctorUtil.getVersionName(this));
        object.addProperty("sys_type", "Android");
        object.addProperty("use_channel", "000000");
        object.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", object, "T_00020", new HttpRequestCallBack() {
            @Override
            public void beforeRequest() {
                loadDialog.setTitleText("登录中...");
                loadDialog.show();
            }
            @Override
            public boolean afterRequest() {
                loadDialog.dismiss();
                return false;
            }
            @Override
            public void error(Object errorMessage) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = errorMessage;
                errorHandler.sendMessage(msg);
            }
            @Override
            public void onReturnString(String returnJsonString) {
                Result result = gson.fromJson(returnJsonString, new TypeToken<Result>(){}.getType());
                if(result.result == 1){
                    //登录成功后处理
                    Personal remenberPerson = result.data;
                    // rememberUser runs first and reads the old auto-login name before it
                    // overwrites it.
                    rememberUser(remenberPerson, type);
                    role = remenberPerson.role;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("role", remenberPerson.role);
                    editor.putBoolean("has_login", true);
                    editor.putLong("login_date", System.currentTimeMillis());
                    editor.putString("token", result.token);
                    editor.commit();
                    // Updates the user if it is already in the database, otherwise inserts it, so
                    // the prompt list holds one row per ID.
                    if (dbHandler.hasUser(remenberPerson.identyId)) {
                        dbHandler.updateUser(remenberPerson);
                    } else {
                        dbHandler.insertUser(remenberPerson);
                    }
                    // Writes user_id only if absent; the new-user branch below overwrites it
                    // anyway.
                    if (prefs.getString("user_id", null) == null) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("user_id", remenberPerson.user_id);
                        e.commit();
                    }
                    // The same user as last time goes straight home. A different user first gets
                    // the profile saved, and then PushAgentTask moves the alias and navigates,
                    // because of flag "1".
                    if (pre_identy_id != null && TextUtils.equals(pre_identy_id, remenberPerson.identyId)) {
                        goHomePage();
                    } else {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("user_city", remenberPerson.cityName);
                        edit.putString("user_city_code", remenberPerson.cityCode);
                        edit.putString("user_name", remenberPerson.name);
                        edit.putString("identyId", remenberPerson.identyId);
                        edit.putString("user_phone", remenberPerson.phone);
                        edit.putString("user_sex", remenberPerson.sex);
                        edit.putInt("user_age", remenberPerson.age);
                        edit.putString("role", remenberPerson.role);
                        edit.putString("user_id", remenberPerson.user_id);

                        // Reads the auto-login name that rememberUser just committed. The gesture
                        // pattern is kept only if it belongs to this ID.
                        if (!TextUtils.equals(getRememberedUerNameForAUTO(), remenberPerson.identyId)) {
                            edit.remove("gesture_password");
                        }

                        edit.commit();

                        new PushAgentTask().execute(new String[]{pre_identy_id,remenberPerson.identyId,"1"});
                    }
                    // Called on both branches; for a new user the services start before
                    // PushAgentTask has finished.
                    startVideoMessageService();
                }else {
                    // Routes through the callback's error, so errorHandler shows it; an empty
                    // message gets a default text.
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Uses the identy_id field and the password field text, not mPerson. Example: a NORMAL login
     * by a new ID drops the old auto pair and gesture, then saves this ID as the auto user. A
     * GESTURE login by the same ID leaves the auto pair as it was.
     */
    protected void rememberUser(Personal mPerson,int loginType){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("remenber_user_name",Encryptor.encrypt(identy_id,"ENCRYPTION_KEY_PLACEHOLDER"));
        editor.putInt("remenber_encrypt_method",GESTURE);
        if(remember_password.isChecked()){
            editor.putString("remenber_password",Encryptor.encrypt(login_pwd_input.getText().toString(),"ENCRYPTION_KEY_PLACEHOLDER"));
        }else {
            editor.remove("remenber_password");
        }

        if(!TextUtils.equals(identy_id,getRememberedUerNameForAUTO())) {
            editor.remove("remenber_user_name_for_auto");
            editor.remove("remenber_password_for_auto");
            editor.remove("gesture_password");
        }

        if(loginType == NORMAL){
            editor.putString("remenber_user_name_for_auto",Encryptor.encrypt(identy_id,"ENCRYPTION_KEY_PLACEHOLDER"));
            editor.putString("remenber_password_for_auto", Encryptor.encrypt(login_pwd_input.getText().toString(), "ENCRYPTION_KEY_PLACEHOLDER"));
        }
        editor.commit();
    }

    /**
     * Clears only the form pair; the auto-login pair and gesture stay.
     */
    protected void removeRememberedUser(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("remenber_user_name");
        editor.remove("remenber_password");
        editor.commit();
    }

    @Override
    public void onButtonClickListner(Personal data) {
        // Deletes from the database and from the list shared with the adapter, then refreshes the
        // popup.
        dbHandler.deleteUser(data.identyId);
        personals.remove(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelClickListner(Personal data) {

    }

    /**
     * Lists saved users for the account popup and forwards delete-icon clicks to buttonListener.
     */
    class PersonalAdapter extends BaseAdapter {

        private Context mContext;
        private viewHolder holder;
        private ArrayList<Personal> personals;
        private LayoutInflater inflater;
        CustomButtonListener<Personal> buttonListener;

        public PersonalAdapter(Context context, ArrayList<Personal> personals) {
            this.mContext = context;
            this.personals = personals;
            inflater = LayoutInflater.from(mContext);
        }

        public void setCustomButtonListener(CustomButtonListener<Personal> listener) {
            this.buttonListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows reuse the holder stored in the tag. The click listener is bound again
            // on each call, so the icon deletes the entry now shown in that row.
            holder = new viewHolder();
            final Personal personal = (Personal) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_prompt_item, parent, false);
                holder.identy_id = (TextView) convertView.findViewById(R.id.prompt_item_text);
                holder.delete_identy = (ImageView) convertView.findViewById(R.id.prompt_item_image);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            holder.identy_id.setText(personal.identyId.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
            if (buttonListener != null)
                holder.delete_identy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonListener.onButtonClickListner(personal);
                    }
                });
            return convertView;
        }

        @Override
        public int getCount() {
            return personals.size();
        }

        @Override
        public Object getItem(int position) {
            return personals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class viewHolder {
            public TextView identy_id;
            public ImageView delete_identy;
        }
    }

    /**
     * Shows the text with indices 6 to 13 as '*' and the length unchanged. Example:
     * "ABCDEFGHIJKLMNOPQR" displays as "ABCDEF********OPQR".
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                // 只遮盖第 7 到第 14 位字符
                if(index > 5 && index < 14){
                    return '*';

                }
                return mSource.charAt(index);
            }
            public int length() {
                return mSource.length(); // Return default
            }
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    private void startVideoMessageService(){
        // The three services start only when checkUserInfo passes.
        if(checkUserInfo()) {
            Intent videoMessageIntent = new Intent(this, VideoMessageService.class);
            startService(videoMessageIntent);
            startService(new Intent(this, ChatMessageService.class));
            startService(new Intent(this, CdxtMessageService.class).putExtra("sender", DoctorUtil.getChatUserId(this)));
        }
    }

    private void setPushAgent() {
        // Enables the push agent with a sound setting. The registration callback sends the
        // "callback_receiver_action" broadcast when registration finishes.
        pushAgent = PushAgent.getInstance(this);
        pushAgent.setNotificationPlaySound(1);
        pushAgent.onAppStart();
        //注册推送服务的回调
        mRegisterCallback = new IUmengRegisterCallback() {

            @Override
            public void onRegistered(String registrationId) {
                Intent i = new Intent("callback_receiver_action");
                sendBroadcast(i);
            }
        };
        pushAgent.enable(mRegisterCallback);
    }


    /**
     * 功能：判定字符是否为数字
     * @param str 字符串
     * @return 是否为数字
     */
    private static boolean isDigital(String str) {
        // Also matches the empty string; here it is applied only to the first 17 characters.
        return str.matches("^[0-9]*$");
    }

    /**
     * 功能：判定省份证省份
     * @param province 省份代码
     * @return 是否合法
     */
    private static boolean checkProvinceid(String province) {
        // Accepts only the two-character prefixes listed in cityCode.
        for(String id : cityCode){
            if(id.equals(province)){
                return true;
            }
        }
        return false;
    }

    /**
     * 功能：验证身份证是否合法
     */
    public static boolean validate18Idcard(String idcard) {
        // Checks, in order: length 18, 17 leading digits, province prefix, birth year within 100
        // of the current year, a real calendar date, and the check character.
        if(TextUtils.isEmpty(idcard)){
            return false;
        }
        if (idcard.length() != 18) {
            return false;
        }
        String idcard17 = idcard.substring(0, 17);
        if (!isDigital(idcard17)) {
            return false;
        }
        String provinceid = idcard.substring(0, 2);
        if (!checkProvinceid(provinceid)) {
            return false;
        }
        String birthday = idcard.substring(6, 10);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Safe to parse, because the digit check above covers these characters.
        if (Math.abs(year - Integer.parseInt(birthday)) > 100) {
            return false;
        }
        String strYear = idcard.substring(6, 14);// 出生日期
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            // The parse is lenient, so "19900230" becomes March 2 and formats as "19900302". The
            // mismatch then rejects the impossible date.
            String format = dateFormat.format(dateFormat.parse(strYear));
            if (!format.equals(strYear)) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }

        String idcard18Code = idcard.substring(17, 18);
        char c[] = idcard17.toCharArray();
        int bit[] = converCharToInt(c);
        int sum17;
        sum17 = getPowerSum(bit);
        // 将和值与11取模得到余数进行校验码判断
        String checkCode = getCheckCodeBySum(sum17);
        if(TextUtils.isEmpty(checkCode)){
            return false;
        }
        // 将身份证的第十八位与算出来的校码进行匹配，不相等就为假
        if (!idcard18Code.equalsIgnoreCase(checkCode)) {
            return false;
        }
        return true;
    }

    /**
     * 将身份证的每位和对应位的加权因子相乘之后，再得到和值
     * @param bit
     * @return 身份证各位相应权重数值总和
     */
    private static int getPowerSum(int[] bit) {
        // Multiplies each digit by the weight at the same index and returns the total; the nested
        // loop adds only when i equals j. Arrays of different lengths give 0.
        int sum = 0;
      if (power.length != bit.length) {
          return sum;
      }
        for (int i = 0; i < bit.length; i++) {
            for (int j = 0; j < power.length; j++) {
                if (i == j) {
                    sum = sum + bit[i] * power[j];
                }
            }
        }
        return sum;
    }

    /**
     * 将和值与11取模得到余数进行校验码判断
     * @param checkSum
     * @return 校验码
     */
    private static String getCheckCodeBySum(int checkSum) {
        String checkCode;
        // The remainder picks the check character. Example: a sum of 135 gives 135 % 11 = 3, so
        // "9". A remainder of 2 gives "x".
        switch (checkSum % 11) {
            case 0:
                checkCode = "1";
                break;
            case 1:
                checkCode = "0";
                break;
            case 2:
                checkCode = "x";
                break;
            case 3:
                checkCode = "9";
                break;
            case 4:
                checkCode = "8";
                break;
            case 5:
                checkCode = "7";
                break;
            case 6:
                checkCode = "6";
                break;
            case 7:
                checkCode = "5";
                break;
            case 8:
                checkCode = "4";
                break;
            case 9:
                checkCode = "3";
                break;
            case 10:
                checkCode = "2";
                break;
            default:
                checkCode = null;
                break;
        }
        return checkCode;
    }

    /**
     * 将字符数组转换成数字数组
     * @param ch 字符数组
     * @return 数字数组
     * @throws NumberFormatException
     */
    private static int[] converCharToInt(char[] ch) throws NumberFormatException {
        // Turns each character into its digit value. The caller has already made sure every
        // character is 0 to 9.
        int len = ch.length;
        int[] array = new int[len];
        int i = 0;
        for (char c : ch) {
            array[i++] = Integer.parseInt(String.valueOf(c));
        }
        return array;
    }

    /**
     * Two-digit province prefixes accepted by checkProvinceid.
     */
    private static String[] cityCode = new String[]{"11","12","13","14","15","21","22","23","31"
                    ,"32","33","34","35","36","37","41","42","43","44","45","46","50","51","52","53","54","61","62"
                    ,"63","64","65","71","81","82","91"};

    /**
     * Weights for the first 17 digits, by index, used in getPowerSum.
     */
    private static int[] power = new int[]{7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};

    /**
     * Set by the first back press and reset after 2 seconds; a second press within that time
     * exits.
     */
    private boolean backPressedToExitOnce = false;

    private boolean isForResult = false;

    private String role;

    /**
     * Failures since the last lockout; errorHandler resets it to 0 at 3.
     */
    private int failedCount = 0;

    /**
     * Checked by the login button branch; set by errorHandler and cleared by loginLockTimer.
     */
    private boolean loginButtonLocked = false;
    private int loginButtonLockedTime = 0;

    /**
     * Ticks once per second through mHandler. It counts loginButtonLockedTime down, shows it on
     * the button, and unlocks and restores the label when it reaches 0.
     */
    private Runnable loginLockTimer = new Runnable() {
        @Override
        public void run() {
            loginButtonLockedTime--;
            if(loginButtonLockedTime <= 0){
                loginButtonLocked = false;
                btnLogin.setText("登    录");
            }else {
                btnLogin.setText(loginButtonLockedTime + "秒后重试");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void goHomePage(){
        // When started for a result, it returns the role to the caller. Otherwise it opens the
        // home page with NEW_TASK and CLEAR_TOP. In both cases this screen finishes with no
        // animation.
        if(isForResult){
            Intent data = new Intent();
            data.putExtra("role", role);
            setResult(RESULT_OK, data);
        }else {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("role", role);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Outside the for-result mode, the first press only shows a toast; a second press within 2
        // seconds exits.
        if(!backPressedToExitOnce && !isForResult){
            backPressedToExitOnce = true;
            Toast.makeText(this, "再按一次返回键关闭程序", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedToExitOnce = false;
                }
            }, 2000);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Data type for the T_00022 reply; sms_phone is not read on this screen.
     */
    class PhoneCode implements HttpRequestResult.DataCheck{

        String sms_phone;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Reply shape for T_00020: a result code, a message, a new token and the user profile.
     */
    private class Result{
        int result;
        String message;
        String token;
        Personal data;
    }

    /**
     * Takes the previous ID, the new ID and an optional flag. It moves the push alias off the
     * thread, then opens the home page unless the flag ends in "0".
     */
    class PushAgentTask extends AsyncTask<String,Void,Void> {
        String pre_identy_id;
        String now_identy_id;
        String flag = null;
        @Override
        protected Void doInBackground(String... params) {
            pre_identy_id = params[0];
            now_identy_id = params[1];
            if(params.length > 2){
                flag = params[2];
            }
            // Alias errors are printed and swallowed, so onPostExecute still runs and navigation
            // goes ahead.
            try {
                if(pre_identy_id != null){
                    pushAgent.removeAlias(pre_identy_id,"SINA_WEIBO");
                }
                if(now_identy_id != null)
                    pushAgent.addAlias(now_identy_id,"SINA_WEIBO");

            } catch (k.e e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Flag "0" is used at start-up so that only the alias is refreshed.
            if(flag != null && flag.endsWith("0")){
                return;
            }
            goHomePage();
        }
    }
}
