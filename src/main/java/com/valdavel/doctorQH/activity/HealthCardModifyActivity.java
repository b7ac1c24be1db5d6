/*
 * Lets a user edit the contact and demographic fields of an electronic health card and submit them
 * to a web service. onCreate parses the "health_card_info" intent extra into a HealthCardInfo. If
 * the card id, name, id number or id type is missing, it closes. Otherwise it fills the views and
 * locks name, id type and id number. On submit, getRegisterPersonContentWEB turns the views into
 * an XML request, and modifyHealthCardInfo posts it through HealthCardUtil. The reply callback
 * shows a toast and closes the screen on success. The HealthCardRequest obtained at the end of
 * onCreate is released in onDestroy.
 */
package com.valdavel.doctorQH.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.Size;
import com.valdavel.doctorQH.util.WebServiceUtil;
import com.valdavel.doctorQH.util.XmlUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HealthCardModifyActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private String ehealth_card_info;
	private String ehealth_card_id; // 健康卡号
	private String user_name; // 姓名
	private String identity_id; // 身份证号码
	/**
	 * Parsed card data; stays null when the extra is absent or parsing throws, which makes
	 * onCreate finish the activity.
	 */
	private HealthCardInfo healthCardInfo;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置ActionBar
		initActionBar();
		setContentView(R.layout.activity_health_card_modify);
		// 获得传过来的值
		ehealth_card_info = getIntent().getStringExtra("health_card_info");
		String id_type = null;
		try {
			// The reply wrapper is told to read the "ehc_cardinfo" section; any exception is only
			// printed, so a bad extra ends in the "information error" toast below rather than a
			// crash.
			healthCardInfo = ehealth_card_info == null ? null : new HealthCardResult<>(
					HealthCardInfo.class, ehealth_card_info, "ehc_cardinfo").data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (healthCardInfo != null) {
			ehealth_card_id = healthCardInfo.ehealth_card_id;
			user_name = healthCardInfo.name;
			identity_id = healthCardInfo.id_no;
			id_type = healthCardInfo.id_type;
		}
		// All four values are required. Returning here happens before any view or request is set
		// up, so the code after this point can dereference healthCardInfo; onDestroy still runs
		// and sees request as null.
		if (ehealth_card_id == null || user_name == null
				|| identity_id == null || id_type == null) {
			Toast.makeText(this, "健康卡信息错误，无法修改！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// 姓名
		nameView = (TextView) findViewById(R.id.user_name);
		nameView.setText(user_name == null ? "" : user_name);
		nameView.setEnabled(false);
		// 证件类型
		idTypeView = (Spinner)findViewById(R.id.id_type);
		List<PubCodeItem> idtypes = HealthCardUtil
				.getIdCardTypeList(mContext);
		// The placeholder with an empty code is inserted before looking up the index, so
		// getIndexByText returns adapter positions. Leaving a spinner on it yields an empty code,
		// which the submit check rejects.
		idtypes.add(0, new PubCodeItem("", "请选择证件类型"));
		initSpinnerSelectItem(idTypeView, idtypes);
		int idTypeIndex = getIndexByText(id_type, idtypes);
		// An id type not found in the list (-1) falls back to position 1, the first real entry,
		// not the placeholder; nation and sex below fall back to 0, the placeholder.
		idTypeView.setSelection(idTypeIndex == -1 ? 1 : idTypeIndex);
		idTypeView.setEnabled(false);
		// 证件号码
		identityNoView = (TextView) findViewById(R.id.identity_no);
		identityNoView.setText(identity_id == null ? "" : identity_id);
		identityNoView.setEnabled(false);
		// 联系电话
		phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setText(healthCardInfo.cellphone == null ? "" : healthCardInfo.cellphone);
		// 手机号码
		phone2View = (TextView) findViewById(R.id.phone2);
		phone2View.setText(healthCardInfo.telephone == null ? "" : healthCardInfo.telephone);
		// 民族
		nationView = (Spinner)findViewById(R.id.nation);
		List<PubCodeItem> nations = HealthCardUtil.getNationList(mContext);
		nations.add(0, new PubCodeItem("", "请选择民族"));
		initSpinnerSelectItem(nationView, nations);
		int nationIndex = getIndexByText(healthCardInfo.nation, nations);
		nationView.setSelection(nationIndex == -1 ? 0 : nationIndex);
		// 性别
		sexView = (Spinner)findViewById(R.id.sex);
		List<PubCodeItem> sexes = HealthCardUtil.getSexList(mContext);
		sexes.add(0, new PubCodeItem("", "请选择性别"));
		initSpinnerSelectItem(sexView, sexes);
		int sexIndex = getIndexByText(healthCardInfo.gender, sexes);
		sexView.setSelection(sexIndex == -1 ? 0 : sexIndex);
		// 出生日期
		birthdayView = (TextView) findViewById(R.id.birthday);
		// The card stores the birthday as yyyy-MM-dd. If it does not parse, the date is derived
		// from the identity number. It is shown as yyyyMMdd, e.g. "1990-05-01" displays as
		// "19900501", the same pattern the date picker writes and the submit code parses.
		Date birthday = DoctorUtil.stringToDate("yyyy-MM-dd", healthCardInfo.birthday);
		if (birthday == null) {
			birthday = DoctorUtil.getBirthdayFromIdCard(identity_id);
		}
		birthdayView.setText(birthday == null ? "" : DoctorUtil.formatDate(
				"yyyyMMdd", birthday));
		birthdayView.setOnClickListener(this);
		// 户籍地址
		addressView = (TextView) findViewById(R.id.address);
		addressView.setText(healthCardInfo.address == null ? "" : healthCardInfo.address);
		// 单位
		unitView = (TextView) findViewById(R.id.unit);
		unitView.setText(healthCardInfo.unit == null ? "" : healthCardInfo.unit);
		// 提交
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		// The same instance is released in onDestroy, so init and release stay paired per
		// activity.
		request = HealthCardRequest.getInstance(this);
		request.init();
	}

	// 初始化ActionBar
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((Toolbar)view.getParent()).setContentInsetsAbsolute(0, 0);
		((TextView)view.findViewById(R.id.title_text)).setText("修改信息");
	}

	// 返回事件
	public void onCancelEvent(View view) {
		// Closes with no exit animation.
		this.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// request is null when onCreate returned early on bad card data.
		if (request != null) {
			request.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday: // 出生日期
			// The picker writes its result into birthdayView using the yyyyMMdd pattern expected
			// at submit.
			showDatePicker(birthdayView, "请选择出生日期", "yyyyMMdd");
			break;
		case R.id.btn_submit: // 提交
			modifyHealthCardInfo();
			break;
		}
	}

	@Override
	protected void onGetImageResult(String fileName, Object result) {
		ImageUtil.getBitmapByPath(fileName);
		// Clears the pending selection marker after an image result arrives.
		this.selectTag = 0;
	}

	// 提交新的健康卡信息
	private void modifyHealthCardInfo() {
		// arg0 carries the modify header and arg1 the XML body; the web service reads them by
		// these names.
		List<WebServiceUtil.Param> params = new ArrayList<>(2);
		params.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getModifyHeader()));
		String content = getRegisterPersonContentWEB();
		// A null body means a field check failed and already showed its toast, so no request is
		// sent.
		if (TextUtils.isEmpty(content))
			return;
		params.add(new WebServiceUtil.Param("arg1", content));
		LogUtil.e("Modify", "params:" + params);
		HealthCardUtil.callWebService(mContext, params, new HttpRequestCallBackShowDialog(this) {
			@Override
			public void onReturnString(String returnString) {
				try {
					LogUtil.e("Modify", "returnString:" + returnString);
					// The reply is parsed with the generic parser; only its result and desc fields
					// are used here.
					HealthCardResult<HealthCardResult.XmlParser> result = new HealthCardResult<>(
							HealthCardResult.XmlParser.class, returnString,
							"ehc_cardinfo");
					// A missing result counts as failure, and "success" is matched
					// case-insensitively. When the server sends a desc, it replaces the default
					// text. The duration literal 1 is the value of Toast.LENGTH_LONG.
					if (result.result == null
							|| !result.result.equalsIgnoreCase("success")) {
						Toast.makeText(
								HealthCardModifyActivity.this.mContext,
								result.desc == null ? "修改失败" : result.desc, 1)
								.show();
						return;
					}
					Toast.makeText(HealthCardModifyActivity.this.mContext,
							result.desc == null ? "修改成功" : result.desc, 1)
							.show();
					// The screen closes only on success, so after a failure the user can correct
					// the fields and resubmit.
					HealthCardModifyActivity.this.finish();
				} catch (Exception e) {
					// Parse failures go through error below and reach the user through
					// errorHandler.
					error("后台数据解析异常！");
				}
			}

			@Override
			public void error(Object message) {
				// Null messages are dropped, and so is any message that is neither a String nor a
				// Throwable.
				if (message == null)
					return;
				if (message instanceof String) {
					showErrorMessage((String) message);
				} else if (message instanceof Throwable) {
					showErrorMessage(((Throwable) message).getMessage());
				}
			}

			private void showErrorMessage(String message) {
				// Posts the text to the activity's errorHandler with what code 1, so it is shown
				// on that handler's thread.
				HealthCardModifyActivity.this.errorHandler.obtainMessage(1, message).sendToTarget();
			}
		});
	}

    // 组装Json格式的提交信息
    private JsonObject getRegisterPersonContent() {
        // JSON form of the same form data with plain, unencrypted values. Like the XML builder, it
        // stops at the first empty field after a toast and returns null. It then adds the card id,
        // a random UUID as alter_no and the current epoch milliseconds as alter_time.
        JsonObject obj = new JsonObject();
        // 姓名
        if (!checkEmptyAndAppend(obj, "name", nameView.getText().toString(),
                "姓名不能为空！"))
            return null;
        // 联系电话
        if (!checkEmptyAndAppend(obj, "cellphone", phoneView.getText()
                .toString(), "联系电话不能为空！"))
            return null;
        // 手机号码
        if (!checkEmptyAndAppend(obj, "telephone", phone2View.getText()
                .toString(), "手机号码不能为空！"))
            return null;
        // 民族
        PubCodeItem nation = (PubCodeItem) nationView.getSelectedItem();
        if (!checkEmptyAndAppend(obj, "nation", nation == null ? "" : nation.code,
                "民族不能为空！"))
            return null;
        // 性别
        PubCodeItem sex = (PubCodeItem) sexView.getSelectedItem();
        if (!checkEmptyAndAppend(obj, "sex", sex == null ? "" : sex.code,
                "性别不能为空！"))
            return null;
        // 出生日期
        if (!checkEmptyAndAppend(obj, "birthday", birthdayView.getText()
                .toString(), "出生日期不能为空！"))
            return null;
        // 户籍地址
        if (!checkEmptyAndAppend(obj, "address", addressView.getText()
                .toString(), "户籍地址不能为空！"))
            return null;
        // 单位
        if (!checkEmptyAndAppend(obj, "unit", unitView.getText().toString(),
                "单位不能为空！"))
            return null;
        obj.addProperty("ehealth_card_id", ehealth_card_id);
        obj.addProperty("alter_no", UUID.randomUUID().toString());
        obj.addProperty("alter_time", System.currentTimeMillis());
        return obj;
    }

    // 获取XML的结构
    private String getRegisterPersonContentWEB() {
        // Elements are appended in check order. The first empty field returns null, and the
        // partial buffer is discarded, so a request is either complete or not built.
        StringBuilder tempStr = new StringBuilder();
        tempStr.append("<request>");
        // 姓名
        String name = nameView.getText().toString();
        // Name, both phone numbers, the id number, nation and birthday pass through
        // HealthCardUtil.encrypt before the emptiness check. Id type and sex codes are sent as
        // they are, and address and unit are HTML-escaped so characters such as & or < do not
        // break the XML.
        if (!checkEmptyAndAppendWEB(tempStr, "name", HealthCardUtil.encrypt(name),
                "姓名不能为空！"))
            return null;
        // 联系电话
        if (!checkEmptyAndAppendWEB(tempStr, "cellphone", HealthCardUtil.encrypt(phoneView.getText()
                .toString()), "联系电话不能为空！"))
            return null;
        // 手机号码
        if (!checkEmptyAndAppendWEB(tempStr, "telephone", HealthCardUtil.encrypt(phone2View.getText()
                .toString()), "手机号码不能为空！"))
            return null;
        // 证件类型
        PubCodeItem idType = (PubCodeItem)idTypeView.getSelectedItem();
        if (!checkEmptyAndAppendWEB(tempStr, "id_type", idType == null ? "" : idType.code,
                "证件类型不能为空！"))
            return null;
        // 证件号码
        String identity_no = HealthCardUtil.encrypt(identityNoView.getText().toString());
        // The one encrypted id number is written twice, under id_number and under id_card.
        if (!checkEmptyAndAppendWEB(tempStr, "id_number", identity_no,
                "证件号码不能为空！"))
            return null;
        // 身份证号码
        if (!checkEmptyAndAppendWEB(tempStr, "id_card", identity_no,
                "证件号码不能为空！"))
            return null;
        // 民族
        PubCodeItem nation = (PubCodeItem) nationView.getSelectedItem();
        if (!checkEmptyAndAppendWEB(tempStr, "nation", HealthCardUtil.encrypt(nation == null ? "" : nation.code),
                "民族不能为空！"))
            return null;
        // 性别
        PubCodeItem sex = (PubCodeItem) sexView.getSelectedItem();
        if (!checkEmptyAndAppendWEB(tempStr, "sex", sex == null ? "" : sex.code,
                "性别不能为空！"))
            return null;
        // 出生日期
        Date birthDay = DoctorUtil.stringToDate("yyyyMMdd", birthdayView.getText().toString());
        if (!checkEmptyAndAppendWEB(tempStr, "birthday",
                HealthCardUtil.encrypt(birthDay == null ? null : DoctorUtil.formatDate("yyyy-MM-dd", birthDay)), "出生日期不能为空！"))
            return null;
        // 户籍地址
        if (!checkEmptyAndAppendWEB(tempStr, "address", TextUtils.htmlEncode(addressView.getText()
                .toString()), "户籍地址不能为空！"))
            return null;
        // 单位
        if (!checkEmptyAndAppendWEB(tempStr, "unit", TextUtils.htmlEncode(unitView.getText().toString()),
                "单位不能为空！"))
            return null;
        // 健康卡号
        tempStr.append("<ecardId>").append(HealthCardUtil.encrypt(ehealth_card_id)).append("</ecardId>");
        // 变更流水号
        tempStr.append("<alter_no>").append(UUID.randomUUID().toString()).append("</alter_no>");
        // 变更时间
        tempStr.append("<alter_time>").append(System.currentTimeMillis()).append("</alter_time>");
        tempStr.append("</request>");
        return tempStr.toString();
    }

    // 获得base64的采集照片（超过300K像素时缩小）
    private String getHealthCardPhotoBase64(Object value) {
        // Anything that is not a Bitmap, including null, yields an empty string instead of Base64
        // data.
        if (value != null && value instanceof Bitmap) {
            Bitmap btp = getHealthCardPhoto((Bitmap) value);
            return ImageUtil.bitmapToBase64(btp);
        } else {
            return "";
        }
    }

    // 获得采集照片（超过300K像素时缩小）
    private Bitmap getHealthCardPhoto(Bitmap src) {
        if (src == null)
            return null;
        // The limit is 300 × 1024 = 307,200 pixels. It is compared as a byte threshold,
        // bytesPerPixel × maxSize.
        long maxSize = 300 * 1024; // 最大像素数
        long bitmapSize = ImageUtil.getBitmapSize(src);
        // Bytes per pixel come from integer division of row bytes by width. Example: an ARGB_8888
        // bitmap 1000 wide has 4000 row bytes, giving 4 and a threshold of 1,228,800. The max with
        // 1 keeps the threshold above zero if the division rounds down to 0.
        int bytesPerPixel = Math.max(src.getRowBytes() / src.getWidth(), 1);
        // Only bitmaps over the threshold are scaled to the size returned by getMaxSize; smaller
        // ones are returned unchanged.
        if (bitmapSize > bytesPerPixel * maxSize) {
            Size newSize = ImageUtil.getMaxSize(src, maxSize);
            return ImageUtil.zoomBitmap(src, newSize.getWidth(), newSize.getHeight());
        }
        return src;
    }

    // 校验，非空则添加至json中
    private boolean checkEmptyAndAppend(JsonObject json, String key,
                                        String value, String emptyMsg) {
        // Whitespace-only input counts as empty. The false result makes the caller stop building
        // and return null.
        if (value == null || value.trim().length() == 0) {
            Toast.makeText(mContext, emptyMsg == null ? "" : emptyMsg, Toast.LENGTH_LONG)
                    .show();
            return false;
        } else {
            json.addProperty(key, value);
            return true;
        }
    }

    // 校验，非空则添加至XML中
    private boolean checkEmptyAndAppendWEB(StringBuilder tempStr, String key,
                                        String value, String emptyMsg) {
        // Same rule as the JSON check: null or blank values toast the message and return false.
        if (value == null || value.trim().length() == 0) {
            Toast.makeText(mContext, emptyMsg == null ? "" : emptyMsg, Toast.LENGTH_LONG)
                    .show();
            return false;
        } else {
            // The key becomes both the opening and closing tag. The value is inserted as given, so
            // any escaping must be done by the caller, as it is for address and unit.
            tempStr.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
            return true;
        }
    }

	/**
	 * Card fields filled from the direct children of the reply's root element. Tag names are
	 * matched case-insensitively, and some differ from the field names: ecardId goes to
	 * ehealth_card_id, main_index to mindex_id, id_number to id_no and sex to gender. Only each
	 * element's first child value is read, and unknown tags are ignored. Any exception makes parse
	 * return null; otherwise it returns this same instance.
	 */
	static class HealthCardInfo implements HealthCardResult.XmlParser {
		public String address;
		public String id_type;
		public String ehc_card_status;
		public String telephone;
		public String name;
		public String mindex_id;
		public String unit;
		public String nation;
		public String gender;
		public String id_no;
		public String cellphone;
		public String ehealth_card_id;
		public String birthday;

		@Override
		public HealthCardInfo parse(String xml) {
			try {
				Document doc = XmlUtil.getDocument(xml, "UTF-8");
				NodeList nodes = doc.getDocumentElement()
						.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (!(node instanceof Element)) continue;
					Element element = (Element) node;
					if (element.getFirstChild() == null) continue;
					if ("ecardId".equalsIgnoreCase(element.getTagName())) {
						// An empty element has no first child; it is skipped above and leaves
						// the field null.
						this.ehealth_card_id = element.getFirstChild()
								.getNodeValue();
					} else if ("main_index".equalsIgnoreCase(element
							.getTagName())) {
						this.mindex_id = element.getFirstChild().getNodeValue();
					} else if ("id_type".equalsIgnoreCase(element.getTagName())) {
						this.id_type = element.getFirstChild()
								.getNodeValue();
					} else if ("id_number"
							.equalsIgnoreCase(element.getTagName())) {
						this.id_no = element.getFirstChild()
								.getNodeValue();
					} else if ("name".equalsIgnoreCase(element.getTagName())) {
						this.name = element.getFirstChild().getNodeValue();
					} else if ("sex".equalsIgnoreCase(element.getTagName())) {
						this.gender = element.getFirstChild().getNodeValue();
					} else if ("birthday"
							.equalsIgnoreCase(element.getTagName())) {
						this.birthday = element.getFirstChild()
								.getNodeValue();
					} else if ("cellphone"
							.equalsIgnoreCase(element.getTagName())) {
						this.cellphone = element.getFirstChild()
								.getNodeValue();
					} else if ("telephone"
							.equalsIgnoreCase(element.getTagName())) {
						this.telephone = element.getFirstChild()
								.getNodeValue();
					} else if ("address"
							.equalsIgnoreCase(element.getTagName())) {
						this.address = element.getFirstChild().getNodeValue();
					} else if ("unit".equalsIgnoreCase(element.getTagName())) {
						this.unit = element.getFirstChild().getNodeValue();
					} else if ("nation"
							.equalsIgnoreCase(element.getTagName())) {
						this.nation = element.getFirstChild().getNodeValue();
					} else if ("ehc_card_status"
							.equalsIgnoreCase(element.getTagName())) {
						this.ehc_card_status = element.getFirstChild()
								.getNodeValue();
					}
				}
			} catch (Exception e) {
				return null;
			}
			return this;
		}
	}

	private static final int SELECT_FRONT = 1;
	private static final int SELECT_BACK = 2;
	private static final int SELECT_PERSON = 4;
	/**
	 * Reset to 0 in onGetImageResult.
	 */
	private int selectTag = 0;

	/**
	 * Obtained through HealthCardRequest.getInstance in onCreate; assigned only after the card
	 * data is checked.
	 */
	HealthCardRequest request;
	private TextView unitView;
	private TextView nameView;
	private Spinner idTypeView;
	private TextView identityNoView;
	private Spinner nationView;
	private Spinner sexView;
	private TextView phoneView;
	private TextView phone2View;
	private TextView birthdayView;
	private TextView addressView;
	private Button btnSubmit;
}
