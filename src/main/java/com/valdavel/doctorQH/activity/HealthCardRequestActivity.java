/*
 * Collects a health-card application from a form, validates it, and submits it to a web service.
 * Name and ID number come from stored preferences and are locked, while sex and birthday are
 * prefilled from the ID number. Tapping a photo slot records which slot in selectTag before
 * opening the picker, and onGetImageResult uses that tag to show the returned bitmap and keep it
 * in the view's tag. On submit, requestHealthCard requires the agreement box to be checked. It
 * then builds an XML body from the fields and photos, stopping at the first empty one, and sends
 * it with a callback that reports the result and closes the screen on success.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HealthCardResult;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.model.PubCodeItem;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HealthCardRequest;
import com.valdavel.doctorQH.util.HealthCardUtil;
import com.valdavel.doctorQH.util.ImageUtil;
import com.valdavel.doctorQH.util.Size;
import com.valdavel.doctorQH.util.WebServiceUtil;
import com.valdavel.doctorQH.webview.SimpleWebViewActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HealthCardRequestActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Slot markers kept in selectTag between opening the image picker and receiving its result; 0
     * means no slot is pending.
     */
    private static final int SELECT_FRONT = 1;
    private static final int SELECT_BACK = 2;
    private static final int SELECT_PERSON = 4;

    private TextView nameView;
    private Spinner idTypeView;
    private TextView identityNoView;
    private TextView phoneView;
    private TextView phone2View;
    private Spinner nationView;
    private Spinner sexView;
    private TextView birthdayView;
    private TextView addressView;
    private TextView unitView;
    private ImageView frontView;
    private ImageView backView;
    private ImageView personView;
    private View agreementView;
    private CheckBox agreeCheckBox;
    private Button btnSubmit;
    private View fontAddView;
    private View backAddView;
    private View personLayout;
    private View personAddView;

    /**
     * Set by onClick just before showSelectFile and reset to 0 by onGetImageResult, so a result
     * only ever fills the slot that asked for it.
     */
    private int selectTag = 0;
    /**
     * Obtained and initialised in onCreate and released in onDestroy, so its lifetime follows this
     * screen.
     */
    HealthCardRequest request;

    private String identity_id;
    private String user_name;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_health_card_request);

        // Either value may be null when the preference is missing; the views below then show an
        // empty string, and the DoctorUtil helpers receive null.
        identity_id = prefs.getString("identyId", null);
        user_name = prefs.getString("user_name", null);

        nameView = (TextView) findViewById(R.id.user_name);
        nameView.setText(user_name == null ? "" : user_name);
        nameView.setEnabled(false);
        idTypeView = (Spinner) findViewById(R.id.id_type);
        List<PubCodeItem> pubCodeItemList = HealthCardUtil.getIdCardTypeList(mContext);
        // Every spinner gets a prompt entry with an empty code at position 0, so leaving the
        // prompt selected fails the empty-value check at submit time.
        pubCodeItemList.add(0, new PubCodeItem("", "请选择证件类型"));
        initSpinnerSelectItem(idTypeView, pubCodeItemList);
        // Position 1 is the first real entry after the prompt; the spinner is then disabled, so
        // the ID type cannot be changed.
        idTypeView.setSelection(1);
        idTypeView.setEnabled(false);
        identityNoView = (TextView) findViewById(R.id.identity_no);
        identityNoView.setText(identity_id == null ? "" : identity_id);
        identityNoView.setEnabled(false);
        phoneView = (TextView) findViewById(R.id.phone);
        phone2View = (TextView) findViewById(R.id.phone2);
        nationView = (Spinner) findViewById(R.id.nation);
        pubCodeItemList = HealthCardUtil.getNationList(mContext);
        pubCodeItemList.add(0, new PubCodeItem("", "请选择民族"));
        initSpinnerSelectItem(nationView, pubCodeItemList);
        sexView = (Spinner) findViewById(R.id.sex);
        pubCodeItemList = HealthCardUtil.getSexList(mContext);
        pubCodeItemList.add(0, new PubCodeItem("", "请选择性别"));
        initSpinnerSelectItem(sexView, pubCodeItemList);
        // Because of the prompt at position 0, code 1 selects position 2 and code 2 selects
        // position 3; any other code leaves the prompt selected, and the user must pick a sex.
        int sex = DoctorUtil.getSexCodeFromIdCard(identity_id);
        if (sex == 1) {
            sexView.setSelection(2);
        } else if (sex == 2) {
            sexView.setSelection(3);
        }
        birthdayView = (TextView) findViewById(R.id.birthday);
        Date birthday = DoctorUtil.getBirthdayFromIdCard(identity_id);
        // Uses the same yyyyMMdd pattern as the date picker opened from onClick, so prefilled and
        // picked dates have one format.
        birthdayView.setText( birthday == null ? "" : DoctorUtil.formatDate("yyyyMMdd", birthday));
        birthdayView.setOnClickListener(this);
        addressView = (TextView) findViewById(R.id.address);
        unitView = (TextView) findViewById(R.id.unit);
        frontView = (ImageView) findViewById(R.id.health_card_card_front);
        frontView.setOnClickListener(this);
        fontAddView = findViewById(R.id.health_card_card_front_add);
        fontAddView.setOnClickListener(this);
        backView = (ImageView) findViewById(R.id.health_card_card_back);
        backView.setOnClickListener(this);
        backAddView = findViewById(R.id.health_card_card_back_add);
        backAddView.setOnClickListener(this);
        personLayout = findViewById(R.id.health_card_card_person_layout);
        personLayout.setOnClickListener(this);
        personView = (ImageView) findViewById(R.id.health_card_card_person);
        personView.setOnClickListener(this);
        personAddView = findViewById(R.id.health_card_card_person_add);
        personAddView.setOnClickListener(this);
        agreeCheckBox = (CheckBox) findViewById(R.id.agree);
        agreementView = findViewById(R.id.agreement);
        agreementView.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        // request is a field so that onDestroy can release what init set up.
        request = HealthCardRequest.getInstance(this);
        request.init();
    }

    @Override
    public void onClick( View v ) {
        switch (v.getId()) {
            case R.id.health_card_card_back:
            case R.id.health_card_card_back_add:
                selectTag = SELECT_BACK;
                // No size is passed for the two ID card sides, while the personal photo below asks
                // for 500 by 500.
                showSelectFile(getCurrentFocus(), null, null);
                break;
            case R.id.health_card_card_front:
            case R.id.health_card_card_front_add:
                selectTag = SELECT_FRONT;
                showSelectFile(getCurrentFocus(), null, null);
                break;
            case R.id.health_card_card_person_layout:
            case R.id.health_card_card_person:
            case R.id.health_card_card_person_add:
                selectTag = SELECT_PERSON;
                showSelectFile(getCurrentFocus(), null, new Size(500,500));
                break;
            case R.id.agreement:
                // Opens the bundled agreement page from the app's assets in a web view restricted
                // to this app's package, with no transition animation.
                Intent protocol = new Intent(mContext, SimpleWebViewActivity.class);
                protocol.putExtra("title", "用户协议");
                protocol.putExtra("url", "file:///android_asset/health_card_protocol.html");
                protocol.setPackage(getPackageName());
                startActivity(protocol);
                overridePendingTransition(0, 0);
                break;
            case R.id.btn_submit:
                requestHealthCard();
                break;
            case R.id.birthday:
                // The picked date is written into birthdayView as yyyyMMdd, and submission reads
                // that text back.
                showDatePicker(birthdayView, "请选择出生日期", "yyyyMMdd");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onGetImageResult(String path, Object data) {
        // A null bitmap, for example from an unreadable path, leaves every slot unchanged, but
        // selectTag is still cleared below.
        Bitmap bitmap = ImageUtil.getBitmapByPath(path);
        if (bitmap != null) {
            switch (selectTag) {
                case SELECT_FRONT:
                    frontView.setImageBitmap(bitmap);
                    // The bitmap is stored in the view's tag as well as shown, because
                    // getHealthCardPhotoBase64 later reads the photo back from the tag.
                    frontView.setTag(bitmap);
                    break;
                case SELECT_BACK:
                    backView.setImageBitmap(bitmap);
                    backView.setTag(bitmap);
                    break;
                case SELECT_PERSON:
                    personView.setImageBitmap(bitmap);
                    personView.setTag(bitmap);
                    break;
            }
        }
        selectTag = 0;
    }

    /**
     * Checks agreement first, then builds the request. A null or empty body means validation
     * already showed a toast for the first missing field, so nothing is sent. The call has two
     * parameters: arg0 carries the header from HealthCardUtil and arg1 the XML body.
     */
    private void requestHealthCard() {
        if (!this.agreeCheckBox.isChecked()) {
            Toast.makeText(mContext, "未同意办卡协议，无法注册健康卡！", Toast.LENGTH_LONG).show();
            return;
        }

        List<WebServiceUtil.Param> params = new ArrayList<>(2);
        params.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getRegisterPersonHeader()));

        String content = getRegisterPersonContentWEB();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        params.add(new WebServiceUtil.Param("arg1", content));

        HttpRequestCallBackShowDialog callBack = new HttpRequestCallBackShowDialog(this) {
            @Override
            public void error(Object errorData) {
                // A null error is ignored. A String is shown as is, and for a Throwable its
                // message is used.
                if (errorData == null) {
                    return;
                }
                if (errorData instanceof String) {
                    showErrorMessage((String)errorData);
                } else if (errorData instanceof Throwable) {
                    showErrorMessage(((Throwable)errorData).getMessage());
                }
            }

            @Override
            public void onReturnString(String data) {
                try {
                    // The reply is parsed for the ehc_cardinfo element. Only a result equal to
                    // success, ignoring case, counts as a success; a null result is a failure. The
                    // server's desc is shown when present, otherwise a default success or failure
                    // message.
                    HealthCardResult<HealthCardResult.XmlParser> healthCardResult = new HealthCardResult(HealthCardResult.XmlParser.class, data, "ehc_cardinfo");
                    if (healthCardResult.result == null || !healthCardResult.result.equalsIgnoreCase("success")) {
                        Toast.makeText(HealthCardRequestActivity.this.mContext, healthCardResult.desc == null ? "注册失败" : healthCardResult.desc, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(HealthCardRequestActivity.this.mContext, healthCardResult.desc == null ? "注册成功" : healthCardResult.desc, Toast.LENGTH_LONG).show();
                        // The screen closes only on success, so after a failure the form keeps its
                        // input for another attempt.
                        HealthCardRequestActivity.this.finish();
                    }
                } catch (Exception e) {
                    // Any parse failure is passed to error as a String, so it reaches the error
                    // handler like a server message.
                    error("后台数据解析异常！");
                }
            }

            private void showErrorMessage( String errorMessage ) {
                // The message goes to the activity's errorHandler as a Message with what set to 1,
                // which sends the display back through that handler instead of showing it here.
                HealthCardRequestActivity.this.errorHandler.obtainMessage(1, errorMessage).sendToTarget();
            }
        };
        HealthCardUtil.callWebService(mContext, params, callBack);
    }

    private JsonObject getRegisterPersonContent() {
        JsonObject content = new JsonObject();
        String propertyName;

        String name = nameView.getText().toString();
        propertyName = "name";
        if (!checkEmptyAndAppend(content, propertyName, name, "姓名不能为空！")) {
            return null;
        }
        String cellphone = phoneView.getText().toString();
        propertyName = "cellphone";
        if (!checkEmptyAndAppend(content, propertyName, cellphone, "联系电话不能为空！")) {
            return null;
        }
        String telephone = phone2View.getText().toString();
        propertyName = "telephone";
        if (!checkEmptyAndAppend(content, propertyName, telephone, "手机号码不能为空！")) {
            return null;
        }
        PubCodeItem idTypeItem = (PubCodeItem) idTypeView.getSelectedItem();
        String idType = idTypeItem == null ? "" : idTypeItem.code;
        propertyName = "id_type";
        if (!checkEmptyAndAppend(content, propertyName, idType, "证件类型不能为空！")) {
            return null;
        }
        String idNo = identityNoView.getText().toString();
        propertyName = "id_number";
        if (!checkEmptyAndAppend(content, propertyName, idNo,  "证件号码不能为空！")) {
            return null;
        }
        propertyName = "id_card";
        if (!checkEmptyAndAppend(content, propertyName, idNo,  "证件号码不能为空！")) {
            return null;
        }

        PubCodeItem nationTypeItem = (PubCodeItem) nationView.getSelectedItem();
        String nation= nationTypeItem == null ? "" : nationTypeItem.code;
        propertyName = "nation";
        if (!checkEmptyAndAppend(content, propertyName, nation,  "民族不能为空！")) {
            return null;
        }
        PubCodeItem sexTypeItem = (PubCodeItem) sexView.getSelectedItem();
        String sex = sexTypeItem == null ? "" : sexTypeItem.code;
        propertyName = "sex";
        if (!checkEmptyAndAppend(content, propertyName, sex,  "性别不能为空！")) {
            return null;
        }
        String birthday = birthdayView.getText().toString();
        propertyName = "birthday";
        if (!checkEmptyAndAppend(content, propertyName, birthday,  "出生日期不能为空！")) {
            return null;
        }
        String address = addressView.getText().toString();
        propertyName = "address";
        if (!checkEmptyAndAppend(content, propertyName, address,  "户籍地址不能为空！")) {
            return null;
        }
        String unit = unitView.getText().toString();
        propertyName = "unit";
        if (!checkEmptyAndAppend(content, propertyName, unit,  "单位不能为空！")) {
            return null;
        }
        String photoFront = getHealthCardPhotoBase64(frontView.getTag());
        propertyName = "photo_front";
        if (!checkEmptyAndAppend(content, propertyName, photoFront,  "身份证正面不能为空！")) {
            return null;
        }
        String photoReverse = getHealthCardPhotoBase64(backView.getTag());
        propertyName = "photo_reverse";
        if (!checkEmptyAndAppend(content, propertyName, photoReverse,  "身份证背面不能为空！")) {
            return null;
        }
        String photoFace= getHealthCardPhotoBase64(personView.getTag());
        propertyName = "photo_face";
        if (!checkEmptyAndAppend(content, propertyName, photoFace,  "本人照片不能为空！")) {
            return null;
        }

        content.addProperty("register_no", UUID.randomUUID().toString());
        content.addProperty("register_time", "");
        content.addProperty("apply_type", "1");

        content.addProperty("id_type", idType);
        content.addProperty("id_no", idNo);

        content.addProperty("name", name);
        content.addProperty("gender", sex);
        content.addProperty("birthday", birthday);
        content.addProperty("cellphone", cellphone);
        content.addProperty("telephone", telephone);
        content.addProperty("address", address);
        content.addProperty("unit", unit);

        content.addProperty("id_card", identity_id);
        content.addProperty("nation", nation);
        content.addProperty("photo_front", photoFront);
        content.addProperty("photo_reverse", photoReverse);
        content.addProperty("photo_face", photoFace);

        return content;
    }

    /**
     * Builds the body as an XML request element, one child per field in a fixed order. It returns
     * null at the first value that is empty or blank after trimming, and by then the matching
     * toast has been shown. Name, both phones, ID number, nation and birthday pass through
     * HealthCardUtil.encrypt before the check. ID type, sex, address, unit and the three photos
     * are sent as they are.
     */
    private String getRegisterPersonContentWEB() {
        StringBuilder content = new StringBuilder();
        String propertyName;

        content.append("<request>");
        propertyName = "name";
        String name = nameView.getText().toString();
        name = HealthCardUtil.encrypt(name);
        if (!checkEmptyAndAppendWEB(content, propertyName, name, "姓名不能为空！")) {
            return null;
        }
        propertyName = "cellphone";
        String cellphone = phoneView.getText().toString();
        cellphone = HealthCardUtil.encrypt(cellphone);
        if (!checkEmptyAndAppendWEB(content, propertyName, cellphone, "联系电话不能为空！")) {
            return null;
        }
        propertyName = "telephone";
        String telephone = phone2View.getText().toString();
        telephone = HealthCardUtil.encrypt(telephone);
        if (!checkEmptyAndAppendWEB(content, propertyName, telephone, "手机号码不能为空！")) {
            return null;
        }
        propertyName = "id_type";
        PubCodeItem idTypeItem = (PubCodeItem) idTypeView.getSelectedItem();
        String idType = idTypeItem == null ? "" : idTypeItem.code;
        if (!checkEmptyAndAppendWEB(content, propertyName, idType, "证件类型不能为空！")) {
            return null;
        }
        propertyName = "id_number";
        String idNo = identityNoView.getText().toString();
        idNo = HealthCardUtil.encrypt(idNo);
        if (!checkEmptyAndAppendWEB(content, propertyName, idNo,  "证件号码不能为空！")) {
            return null;
        }
        // The same encrypted ID number is written a second time under id_card, so the body has
        // both id_number and id_card with identical content.
        propertyName = "id_card";
        if (!checkEmptyAndAppendWEB(content, propertyName, idNo,  "证件号码不能为空！")) {
            return null;
        }
        propertyName = "nation";
        PubCodeItem nationTypeItem = (PubCodeItem) nationView.getSelectedItem();
        String nation= nationTypeItem == null ? "" : nationTypeItem.code;
        nation = HealthCardUtil.encrypt(nation);
        if (!checkEmptyAndAppendWEB(content, propertyName, nation,  "民族不能为空！")) {
            return null;
        }
        propertyName = "sex";
        PubCodeItem sexTypeItem = (PubCodeItem) sexView.getSelectedItem();
        // Sex is sent as the selected item's code, and the prompt entry's empty code makes this
        // check fail.
        String sex = sexTypeItem == null ? "" : sexTypeItem.code;
        if (!checkEmptyAndAppendWEB(content, propertyName, sex,  "性别不能为空！")) {
            return null;
        }
        propertyName = "birthday";
        String birthday = birthdayView.getText().toString();
        birthday = HealthCardUtil.encrypt(birthday);
        if (!checkEmptyAndAppendWEB(content, propertyName, birthday,  "出生日期不能为空！")) {
            return null;
        }
        propertyName = "address";
        String address = addressView.getText().toString();
        if (!checkEmptyAndAppendWEB(content, propertyName, address,  "户籍地址不能为空！")) {
            return null;
        }
        propertyName = "unit";
        String unit = unitView.getText().toString();
        if (!checkEmptyAndAppendWEB(content, propertyName, unit,  "单位不能为空！")) {
            return null;
        }
        propertyName = "photo_front";
        // Each photo comes from the bitmap stored in its view's tag; an empty slot gives an empty
        // string here and stops the build with that slot's message.
        String photoFront = getHealthCardPhotoBase64(frontView.getTag());
        if (!checkEmptyAndAppendWEB(content, propertyName, photoFront,  "身份证正面不能为空！")) {
            return null;
        }
        propertyName = "photo_reverse";
        String photoReverse = getHealthCardPhotoBase64(backView.getTag());
        if (!checkEmptyAndAppendWEB(content, propertyName, photoReverse,  "身份证背面不能为空！")) {
            return null;
        }
        propertyName = "photo_face";
        String photoFace = getHealthCardPhotoBase64(personView.getTag());
        if (!checkEmptyAndAppendWEB(content, propertyName, photoFace,  "本人照片不能为空！")) {
            return null;
        }
        content.append("</request>");

        return content.toString();
    }

    /**
     * Returns an empty string when no bitmap has been picked for the slot, so the caller's empty
     * check rejects it; otherwise the bitmap may be scaled down before Base64 encoding.
     */
    private String getHealthCardPhotoBase64( Object imgObj ) {
        if (imgObj == null || !(imgObj instanceof Bitmap)) {
            return "";
        }
        Bitmap bitmap = this.getHealthCardPhoto((Bitmap) imgObj);
        return ImageUtil.bitmapToBase64(bitmap);
    }

    /**
     * Keeps the bitmap unchanged while ImageUtil.getBitmapSize stays within maxSize times the
     * bytes per pixel; otherwise it scales it to the size ImageUtil.getMaxSize derives from
     * maxSize. With 4 bytes per pixel the limit is 4 × 307200 = 1228800.
     */
    private Bitmap getHealthCardPhoto( Bitmap bitmap ) {
        if (bitmap == null) {
            return null;
        }
        long maxSize = 307200L;
        long size = ImageUtil.getBitmapSize(bitmap);

        int w = bitmap.getWidth();
        // bytes per pixel
        int h = bitmap.getRowBytes() / w;
        // Clamped to at least 1 so the limit never becomes 0 when the row-byte division yields 0.
        h = h >= 1 ? h : 1;
        long calSize = h;
        if (size <= calSize * maxSize) {
            return bitmap;
        } else {
            Size newSize = ImageUtil.getMaxSize(bitmap, maxSize);
            bitmap = ImageUtil.zoomBitmap(bitmap, newSize.getWidth(), newSize.getHeight());
        }
        return bitmap;
    }

    private boolean checkEmptyAndAppend(JsonObject obj, String name, String value, String message) {
        if (value == null || value.trim().length() == 0) {
            Toast.makeText(mContext, message == null ? "" : message, Toast.LENGTH_LONG).show();
            return false;
        } else {
            obj.addProperty(name, value);
            return true;
        }
    }

    /**
     * Whitespace-only input counts as empty. Accepted values are HTML-encoded before being wrapped
     * in a tag of the given name, so markup characters in user text cannot break the XML; for
     * example name a&b is appended as <name>a&amp;b</name>.
     */
    private boolean checkEmptyAndAppendWEB(StringBuilder obj, String name, String value, String message) {
        if (value == null || value.trim().length() == 0) {
            Toast.makeText(mContext, message == null ? "" : message, Toast.LENGTH_LONG).show();
            return false;
        } else {
            obj.append("<");
            obj.append(name);
            obj.append(">");
            obj.append(TextUtils.htmlEncode(value));
            obj.append("</");
            obj.append(name);
            obj.append(">");
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with request.init() in onCreate.
        request.release();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Hides the default home icon and title and shows an inflated title bar instead; the two
        // -1 values are MATCH_PARENT, so the bar fills the action bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = getLayoutInflater();
        View topBar = layoutInflater.inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(-1, -1);
        actionBar.setCustomView(topBar, layoutParams);
        Toolbar parent =(Toolbar) topBar.getParent();
        // Zero content insets remove the toolbar's default side padding, so the custom bar reaches
        // both edges.
        parent.setContentInsetsAbsolute(0, 0);
        TextView titleText = (TextView) topBar.findViewById(R.id.title_text);
        titleText.setText("办卡申请");
    }

    /**
     * Closes the screen without a transition animation, the same as the agreement page opens.
     */
    public void onCancelEvent(View source) {
        finish();
        overridePendingTransition(0, 0);
    }
}
