/*
 * Lets the signed-in user bind a hospital visit card to themself or to a family member. onCreate
 * fills the form from the app's private preferences. The name field opens a popup menu that is
 * filled once from the S_03010 lookup, and the entry picked there sets the identity, sex and phone
 * to be sent. The submit button posts the card number to T_06042. bindingCard first asks S_06041
 * which verification is needed and opens a verify screen with request code 2. onActivityResult
 * handles the hospital chooser (code 1) and the verify screens (code 2).
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.BindingDetail;
import com.valdavel.doctorQH.model.BindingPhone;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

public class BindingCardActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Hospital code sent with every binding request; it starts from preferences and is replaced
     * when the hospital chooser returns RESULT_OK.
     */
    private String hos_code;
    private String hos_name;
    private String user_name;
    /**
     * Despite the prefix, user_sex and user_phone hold the sex and phone of whoever is chosen in
     * the name menu; the menu handler overwrites them.
     */
    private String user_sex;
    private String user_phone;

    private String media_id;
    private String token;

    /**
     * Name of the person the card will be bound to; it starts as the signed-in user and is
     * rewritten by the name menu.
     */
    private String choose_user_name;

    private MaterialEditText hospital;
    private MaterialEditText name;
    private MaterialEditText sex;
    private MaterialEditText phone;
    private MaterialEditText pid;
    /**
     * Built on the first tap of the name field and reused afterwards, so the family lookup runs
     * only once per screen instance.
     */
    private PopupMenu popup;

    private MaterialEditText media;

    private Button button;
    private SharedPreferences prefs;
    private String identy_id;

    /**
     * Family members returned by S_03010; the member at index i is shown as menu item id i+1,
     * because id 0 is the signed-in user.
     */
    private ArrayList<FamilyInfo> familyInfos;
    /**
     * Identity sent as identy_id in the binding requests, while identy_id keeps the signed-in
     * user's own value, which the family lookup always uses.
     */
    private String choose_identy_id;

    private Gson gson = new Gson();

    /**
     * Reads the stored session and profile with null defaults, so a missing key leaves the
     * matching field empty, and preselects the signed-in user as the person to bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindingcard);
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);
        user_name = prefs.getString("user_name", null);
        user_sex = prefs.getString("user_sex", null);
        identy_id = prefs.getString("identyId", null);
        user_phone = prefs.getString("user_phone", null);
        token = prefs.getString("token", null);

        choose_user_name = user_name;
        choose_identy_id = identy_id;

        familyInfos = new ArrayList<>();
        initActionBar();
        hospital = (MaterialEditText) findViewById(R.id.bindingcard_hospital);
        hospital.setEnabled(false);
        hospital.setOnClickListener(this);
        name = (MaterialEditText) findViewById(R.id.bindingcard_name);
        name.setOnClickListener(this);
        sex = (MaterialEditText) findViewById(R.id.bindingcard_sex);
        phone = (MaterialEditText) findViewById(R.id.bindingcard_phone);
        pid = (MaterialEditText) findViewById(R.id.bindingcard_pid);
        media = (MaterialEditText) findViewById(R.id.bindingcard_media);

        button = (Button) findViewById(R.id.bindingcard_button);
        button.setOnClickListener(this);

        hospital.setText(hos_name);
        name.setText(choose_user_name);
        pid.setText(choose_identy_id);
        phone.setText(user_phone);
        sex.setText(user_sex);
    }

    /**
     * Replaces the default action bar with the shared back-bar layout and zeroes the toolbar's
     * content insets so the custom view spans the full width.
     */
    private void initActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customView, params);
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView) customView.findViewById(R.id.title_text)).setText(R.string.bindingcard);
    }

    /**
     * Handler for the back-bar layout; finishing without setResult leaves the caller with
     * RESULT_CANCELED, and the zero transition drops the exit animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request code 1 routes the chooser's answer to the hospital branch of
            // onActivityResult.
            case R.id.bindingcard_hospital:
                Intent intent = new Intent(this, ChooseHospitalActivity.class);
                intent.putExtra("startActivityForResult", true);
                startActivityForResult(intent, 1);
                overridePendingTransition(0, 0);
                break;
            // The submit button goes straight to the direct T_06042 binding.
            case R.id.bindingcard_button:
               bindingCardNoVerify();
                break;
            case R.id.bindingcard_name:
                // The first tap only builds the menu and starts the family lookup, whose callback
                // shows it; later taps just show the existing menu.
                if (popup == null) {
                    popup = new PopupMenu(this,
                            name,
                            Gravity.RIGHT);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Item 0 restores the signed-in user, re-reading sex and phone from
                            // preferences because picking a family member overwrote them. Any
                            // other id n maps to familyInfos.get(n - 1), e.g. id 2 picks the
                            // second family member.
                            if (itemId == 0) {
                                choose_user_name = user_name;
                                choose_identy_id = identy_id;
                                user_sex = prefs.getString("user_sex", null);
                                user_phone = prefs.getString("user_phone", null);
                            } else {
                                FamilyInfo familyInfo = familyInfos.get(itemId - 1);
                                choose_user_name = familyInfo.name;
                                choose_identy_id = familyInfo.identyId;
                                user_sex = familyInfo.sex;
                                user_phone = familyInfo.phone;
                            }
                            name.setText(choose_user_name);
                            pid.setText(choose_identy_id);
                            sex.setText(user_sex);
                            phone.setText(user_phone);
                            return true;
                        }
                    });
                    // Group 1, id 0, order 0: the signed-in user is added before the lookup
                    // appends family members, so they stay selectable even if the lookup fails.
                    popup.getMenu().add(1, 0, 0, user_name);
                    getFamilyInfo();
                } else {
                    popup.show();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from the hospital chooser and code 2 from either verification screen; any
        // other code or a non-OK result changes nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // data is read without a null check, so a RESULT_OK from the chooser must
                    // carry an Intent with these extras.
                    hos_code = data.getStringExtra("hospital_code");
                    hos_name = data.getStringExtra("hospital_name");
                    hospital.setText(hos_name);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // Passes the verify screen's success up to this screen's caller before
                    // closing.
                    BindingCardActivity.this.setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
        }
    }

    /**
     * Shape of the S_06041 reply's data: bindingCard checks phone_list first, then v_list, to
     * choose the verification step.
     */
    private class Data implements HttpRequestResult.DataCheck {

        ArrayList<BindingDetail> v_list;
        ArrayList<BindingPhone> phone_list;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Looks up the family of the signed-in user, not of the chosen person. The menu is shown from
     * both the error and success callbacks, so the user can still pick themself when the lookup
     * fails.
     */
    private void getFamilyInfo() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("token", token);
        loadDialog.setTitleText("正在加载就诊人...");
        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_03010", new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object msg) {
                popup.show();

            }

            @Override
            public void onReturnString(String message) {

                HttpRequestResult<FamilyInfo> fresult = gson.fromJson(message, new TypeToken<HttpRequestResult<FamilyInfo>>() {
                }.getType());
                if (fresult != null) {
                    // A result of 1 marks success; any other result, a null parse or an empty list
                    // leaves only the user's own entry in the menu.
                    if (fresult.result == 1) {
                        if (fresult.data_list != null && fresult.data_list.size() > 0) {
                            familyInfos.addAll(fresult.data_list);
                            // The lookup runs once, so the list holds only this reply's members
                            // and the ids follow list order, e.g. three members get ids 1, 2 and
                            // 3.
                            for (int i = 0; i < familyInfos.size(); i++) {
                                FamilyInfo familyInfo = familyInfos.get(i);
                                popup.getMenu().add(1, i+1, 0, familyInfo.name);
                            }
                        }

                    }
                }
                popup.show();
            }
        });

    }

    /**
     * Same card-number check and payload as bindingCardNoVerify, but sent to S_06041 to learn
     * which verification is needed; the card number, identity, hospital and token are forwarded to
     * the verify screen as extras.
     */
    private void bindingCard() {
        media_id = media.getText().toString();
        if (TextUtils.isEmpty(media_id)) {
            media.setError("就诊卡号不能为空");
            return;
        }
        media.setError(null);
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", choose_identy_id);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("card_no",media_id);
        jsonObject.addProperty("token", token);

        loadDialog.setTitleText("开始添加...");
        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_06041", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String message) {
                HttpRequestResult<Data> fresult = gson.fromJson(message, new TypeToken<HttpRequestResult<Data>>() {
                }.getType());
                // A successful reply without data is reported as a server error. Phone
                // verification takes priority over detail verification, and when neither list has
                // entries the card is bound directly.
                if (fresult.result == 1) {
                    if (fresult.data == null) {
                        error("后台数据异常");
                        return;
                    }
                    if (fresult.data.phone_list != null && fresult.data.phone_list.size() > 0) {
                        Intent intent = new Intent(BindingCardActivity.this,BindingCardVerifyPhoneActivity.class);
                        intent.putParcelableArrayListExtra("phone_list",fresult.data.phone_list);
                        intent.putExtra("identy_id",choose_identy_id);
                        intent.putExtra("hos_code",hos_code);
                        intent.putExtra("card_no",media_id);
                        intent.putExtra("token",token);
                        startActivityForResult(intent,2);
                        overridePendingTransition(0, 0);
                    } else if (fresult.data.v_list != null && fresult.data.v_list.size() > 0) {
                        Intent intent = new Intent(BindingCardActivity.this,BindingCardVerifyActivity.class);
                        intent.putParcelableArrayListExtra("data_list",fresult.data.v_list);
                        intent.putExtra("identy_id",choose_identy_id);
                        intent.putExtra("hos_code",hos_code);
                        intent.putExtra("card_no",media_id);
                        intent.putExtra("token",token);
                        startActivityForResult(intent, 2);
                        overridePendingTransition(0, 0);
                    } else {
                        bindingCardNoVerify();
                    }
                } else {
                    // Falls back to a generic failure text when the server sends no message.
                    error(TextUtils.isEmpty(fresult.message) ? "失败" : fresult.message);
                }
            }
        });
    }

    /**
     * Binds with no extra verification. An empty card number sets an error on the field and sends
     * nothing; otherwise the chosen person, hospital and card number go to T_06042.
     */
    private void bindingCardNoVerify() {
        media_id = media.getText().toString();
        if (TextUtils.isEmpty(media_id)) {
            media.setError("就诊卡号不能为空");
            return;
        }
        media.setError(null);
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", choose_identy_id);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("card_no",media_id);
        // logged before the token is added so it never reaches the log
        LogUtil.e("T_06042",jsonObject.toString());
        jsonObject.addProperty("token", token);

        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "T_06042", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String message) {
                HttpRequestResult<FamilyInfo> fresult = gson.fromJson(message, new TypeToken<HttpRequestResult<FamilyInfo>>() {
                }.getType());
                // On success, shows the server's message and finishes with RESULT_OK only once the
                // user confirms the dialog.
                if (fresult.result == 1) {
                    new SweetAlertDialog(BindingCardActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(fresult.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                    BindingCardActivity.this.setResult(RESULT_OK);
                                    BindingCardActivity.this.finish();
                                    overridePendingTransition(0, 0);
                                }
                            }).show();
                } else {
                    error(TextUtils.isEmpty(fresult.message) ? "失败" : fresult.message);
                }
            }
        });
    }
}
