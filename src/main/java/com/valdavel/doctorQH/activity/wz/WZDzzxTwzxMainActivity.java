/*
 * Runs a paid text-and-picture consultation with one doctor. The user types a question, attaches
 * up to four photos from the camera or gallery, and taps the title-bar pay text to start a chain
 * of server calls: getServiceTime, requestTopic, selectPay, payTwzxFee, then, for a positive fee,
 * checkOrderPay, getPayMessage and getPayInfo. Each step starts the next from its success callback
 * and sends failures to errorHandler or error. getPayInfo hands off to WeChat, to Alipay (through
 * PayAsyncTask and payHandler) or to UnionPay (answered in onActivityResult), and confirmPay
 * reports a finished payment before gotoNext opens the chat screen or, on failure, the home and
 * order pages. Shared state includes the session values from preferences, doctorDuty from the
 * intent, the picture views in picViews, msgTag, and uppayOrderNumber, which marks a pending
 * UnionPay payment.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.RomateClinicDoctorDuty;
import com.valdavel.doctorQH.model.pay.OpcCheckResult;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.model.wz.ServiceTimeResult;
import com.valdavel.doctorQH.model.wz.SubmitInfoResult;
import com.valdavel.doctorQH.model.wz.TopicResult;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.valdavel.doctorQH.util.ImageLoader;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayHelper;
import com.valdavel.doctorQH.util.PayResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 在线咨询页面
 */


public class WZDzzxTwzxMainActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * One progress dialog shared by every network step; each step retitles it so the user sees the
     * current stage, and the same instance is handed to PayHelper.
     */
    private SweetAlertDialog loadDialog;

    /**
     * Session values read from preferences in onCreate; token is added to the selectPay,
     * getPayInfo, confirmPay and submitTwzx requests, and userId is sent as the sender id.
     */
    private String token = null;
    private String userId = null;

    /**
     * Sent as identy_id with most requests; payTwzxFee labels it the patient id, and checkOrderPay
     * receives it under the parameter name mzh.
     */
    public String identy_id;
    private String user_name;

    /**
     * Supplies the hospital code, duty id and date, doctor id and the doctor's user id, name and
     * photo to every request and to the chat record, so the launching screen must pass it as the
     * "doctorDuty" parcelable extra.
     */
    private RomateClinicDoctorDuty doctorDuty;
    private String dutyId;
    private EditText editText;
    private View btnTakePic;
    private View btnSelectPic;
    /**
     * Output file for the camera intent; onSaveInstanceState keeps its path so that request code 4
     * can still find the photo if the activity is recreated while the camera app is in front.
     */
    protected File cameraFile;
    /**
     * Decodes the chosen image files into bitmaps for the previews in showSelectImage.
     */
    private ImageLoader imageLoader;     //本地图片加载器

    /**
     * Four fixed preview slots; each holds at most one picture view, and getPicLayout picks the
     * first empty one.
     */
    private LinearLayout picLayout1;
    private LinearLayout picLayout2;
    private LinearLayout picLayout3;
    private LinearLayout picLayout4;

    /**
     * Attached picture views in display order, at most four; refreshPicLayouts uses this order to
     * place them in the slots, and each view's tag holds its image file path.
     */
    private List<View> picViews = new ArrayList<>();

    /**
     * Topic id returned by the WZ_TOPIC request; selectPay receives the same value as q_id.
     */
    private String topicId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file saved by onSaveInstanceState, so a photo taken before
        // recreation is not lost.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }

        initActionBar();

        imageLoader = new ImageLoader(this, true);
        inflater = LayoutInflater.from(this);

        // prefs comes from the base activity; any missing key reads as null and is sent as null in
        // later requests.
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        identy_id = prefs.getString("identyId", null);
        user_name = prefs.getString("user_name", null);

        // dutyId is read from a separate extra, while the requests take their duty id from
        // doctorDuty.dutyId.
        doctorDuty = getIntent().getParcelableExtra("doctorDuty");
        dutyId = getIntent().getStringExtra("dutyId");

        setContentView(R.layout.activity_wz_dzzx_twzx);

        editText = (EditText) findViewById(R.id.edit_text);

        btnTakePic = findViewById(R.id.take_pic);
        btnTakePic.setOnClickListener(this);
        btnSelectPic = findViewById(R.id.select_pic);
        btnSelectPic.setOnClickListener(this);

        picLayout1 = (LinearLayout) findViewById(R.id.pic_1);
        picLayout2 = (LinearLayout) findViewById(R.id.pic_2);
        picLayout3 = (LinearLayout) findViewById(R.id.pic_3);
        picLayout4 = (LinearLayout) findViewById(R.id.pic_4);

        loadDialog = DoctorUtil.getLoadDialog(this, null);

        // PayHelper shares the load dialog and errorHandler, so its errors appear in the same
        // error alert as this class's.
        payHelper = new PayHelper(this, loadDialog, errorHandler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a camera capture in progress needs saving; picked gallery images already exist as
        // files.
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    /**
     * Replaces the action bar with a custom view that holds a title and a pay text; tapping the
     * pay text reaches onClick and starts getServiceTime.
     */
    private void initActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        // The custom view fills the bar, and the zero insets on its Toolbar parent remove the
        // default side gaps; the cast needs the bar to be a Toolbar.
        supportActionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText("图文咨询");

        TextView extraText = (TextView) view.findViewById(R.id.extra_text);
        extraText.setText("支付");
        extraText.setOnClickListener(this);
    }

    /**
     * Closes the screen with no enter or exit animation.
     */
    public void onCancelEvent(View view) {
        this.finish();
        // 平移退出效果
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        // Only the pay text and the two picture buttons register this listener, so other ids fall
        // through without action.
        switch (view.getId()) {
            case R.id.extra_text:
                getServiceTime();
                break;
            case R.id.select_pic:
                selectPicFromLocal();
                break;
            case R.id.take_pic:
                selectPicFromCamera();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A UnionPay result is recognised by the "pay_result" extra, and only while
        // uppayOrderNumber is set by the "08" branch of getPayInfo; other results go on to the
        // picture handling.
        if (data != null && data.hasExtra("pay_result") && uppayOrderNumber != null) {
            String orderNumber = uppayOrderNumber;
            // The pending order is cleared before confirming, so a second delivery of the same
            // result finds no order and is not confirmed twice.
            uppayOrderNumber = null;
            // "success" in any letter case confirms the order with pay mode "08"; any other value,
            // including cancel, goes to the failure path.
            if ("success".equalsIgnoreCase(data.getStringExtra("pay_result"))) confirmPay("08", orderNumber);
            else gotoNext(PayHelper.PayState.Failure, null);
            return;
        }

        // Cancelled camera or gallery results are ignored and leave the picture list unchanged.
        if (resultCode == RESULT_OK) { // 成功
            // Request code 4 is the camera; the photo is written to cameraFile rather than
            // returned in data, so the file's existence is the success test.
            if (requestCode == 4 && cameraFile != null && cameraFile.exists()) {
                showSelectImage(cameraFile.getAbsolutePath());
            } else if (requestCode == 5 && data != null) {
                //获取图片的Uri
                Uri uri = data.getData();
                // Request code 5 is the gallery picker; a result with no uri adds nothing.
                if (uri != null) {
                    showSelectImageByUri(uri);
                }
            }
        }
    }

    @Override
    protected void selectPicFromLocal() {
        // Blocks a fifth picture before opening the picker; the check reads picViews, so it
        // matches what is on screen.
        if (picViews.size() >= 4) {
            Toast.makeText(this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        // Below API level 19 a typed GET_CONTENT request is used, and from 19 on a PICK on
        // external images; both answer with a uri under request code 5.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        startActivityForResult(intent, 5);
    }

    protected void selectPicFromCamera() {
        if (picViews.size() >= 4) {
            Toast.makeText(this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
            return;
        }

        // The camera writes to a path under ApplicationConst.SAVE_IMAGE_PATH, so no picture is
        // taken without external storage.
        if (!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(this, "SD卡不存在，不能拍照。", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File savePath = new File(ApplicationConst.SAVE_IMAGE_PATH);
        // Creates the folder first so that the camera app can write the file.
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
        // The random int and the clock value are added as numbers before ".png" is joined, so
        // random 1234 and clock 5000000 give the name "5001234.png".
        cameraFile = new File(ApplicationConst.SAVE_IMAGE_PATH, (int) (Math.random() * 10000) + System.currentTimeMillis() + ".png");
        // EXTRA_OUTPUT makes the camera store the full image at cameraFile, which onActivityResult
        // then reads under code 4.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, 4);
    }

    /**
     * Resolves a picked uri to a file path through the MediaStore DATA column, and falls back to
     * the uri's own path when the query returns no cursor.
     */
    public void showSelectImageByUri(Uri uri) {
        String[] column = { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(uri,column, null, null, null);

        if (cursor != null) {
            // An empty cursor gives column index -1, which leads to a null path and no picture.
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(column[0]) : -1;

            String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            // A path stored as the text "null" is treated like a missing path.
            if (picturePath != null&&!picturePath.equals("null")) {
                showSelectImage(picturePath);
            }
        } else {
            // The fallback only works when the uri carries a real file path; a missing file is
            // skipped without a message.
            File file = new File(uri.getPath());
            if (!file.exists()) {
                return;
            }
            showSelectImage(file.getAbsolutePath());
        }
    }

    /**
     * 显示选中的图片
     *
     * @param imagePath
     */
    protected void showSelectImage(final String imagePath) {
        // A null slot means all four are filled, and the picture is dropped without a message.
        LinearLayout picLayout = getPicLayout();
        if (picLayout == null) {
            return;
        }
        File file = new File(imagePath);
        Bitmap bitmap = null;
        // An image that fails to decode adds no view and no list entry, so the slot stays free.
        bitmap = imageLoader.decodeFile(file);
        if (bitmap == null) {
            return;
        }
        final View view = inflater.inflate(R.layout.activity_wz_kstw_guide_img_selected, null);
        // Adding the view to the slot is what makes getPicLayout see that slot as taken on the
        // next call.
        picLayout.addView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);
        // Tapping a preview opens the full-size viewer with the local path.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WZDzzxTwzxMainActivity.this, EaseShowBigImageNewActivity.class);
                intent.putExtra("imageLocalPath", imagePath);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view from the list and redrawing every slot shifts the later
                // pictures forward, so no gap is left.
                picViews.remove(view);

                refreshPicLayouts();
            }
        });
        // The tag keeps the file path with the view; submitTwzx reads it back to build its upload
        // list.
        view.setTag(imagePath);

        picViews.add(view);
    }

    /**
     * Returns the first slot with no child; with two pictures attached, slots 1 and 2 are full and
     * picLayout3 is returned.
     */
    private LinearLayout getPicLayout() {
        if (picLayout1.getChildCount() == 0) {
            return picLayout1;
        } else if (picLayout2.getChildCount() == 0) {
            return picLayout2;
        } else if (picLayout3.getChildCount() == 0) {
            return picLayout3;
        } else if (picLayout4.getChildCount() == 0) {
            return picLayout4;
        } else {
            return null;
        }
    }

    /**
     * Empties all four slots, then re-adds picViews in list order; after the second of three
     * pictures is deleted, the former third moves into slot 2 and slots 3 and 4 stay empty.
     */
    private void refreshPicLayouts() {
        picLayout1.removeAllViews();
        picLayout2.removeAllViews();
        picLayout3.removeAllViews();
        picLayout4.removeAllViews();
        int count = picViews.size();
        if (count > 0) {
            picLayout1.addView(picViews.get(0));
        }
        if (count > 1) {
            picLayout2.addView(picViews.get(1));
        }
        if (count > 2) {
            picLayout3.addView(picViews.get(2));
        }
        if (count > 3) {
            picLayout4.addView(picViews.get(3));
        }
    }

    /**
     * First step of the pay flow: asks the server for its time so the topic's msgSendTime uses the
     * server clock rather than the device clock.
     */
    private void getServiceTime() {
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        loadDialog.setTitleText("正在处理...");

        httpRequest(ApplicationConst.WZ_SERVICE_TIME, object, null, new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("WZ_SERVICE_TIME", "returnString:" + returnString);
                // A result of 1 moves on to requestTopic; any other code is shown through
                // errorHandler with the server's msg.
                ServiceTimeResult result = gson.fromJson(returnString, ServiceTimeResult.class);
                if (result.result == 1) {
                    requestTopic(result.serviceTime);
                } else {
                    Message msg = new Message();
                    msg.what = result.result;
                    msg.obj = result.msg;
                    errorHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Checks the question text, then posts it as a consultation topic to the chosen doctor and, on
     * success, goes on to selectPay with the server time.
     */
    private void requestTopic(final long serviceTime) {
        String content = editText.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "问题内容不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // length counts UTF-16 units, so 500 Chinese characters pass and 501 are refused.
        if (content.length() > 500) {
            Toast.makeText(this, "问题内容不能超过500字！", Toast.LENGTH_LONG).show();
            return;
        }

        loadDialog.setTitleText("正在处理...");
        loadDialog.show();

        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);

        // SenderId(发送者用户Id)
        object.addProperty("senderId", userId);
        object.addProperty("msgFlag", "1");
        // 随机生成的消息标识
        msgTag = ((int) (Math.random() * Integer.MAX_VALUE));
        object.addProperty("msgTag", msgTag);

        object.addProperty("doctor_duty_id", doctorDuty.dutyId);
        object.addProperty("msgFileUrl", "");
        // 消息内容
        object.addProperty("msgContent", content);
        object.addProperty("hos_code", doctorDuty.hosCode);
        // 接受医生名字
        object.addProperty("receiverName", doctorDuty.doctorName);
        // 接收者用户Id(医生用户Id)
        object.addProperty("receiverId", doctorDuty.doctor.user_id);
        // 服务器时间
        object.addProperty("msgSendTime", serviceTime);
        // The request carries text only: msgFileUrl is empty, and the attached pictures are not
        // part of this request.
        object.addProperty("identy_id", identy_id);

        object.addProperty("ordersId", "");
        object.addProperty("senderMsgId", "");
        object.addProperty("senderName", user_name);
        object.addProperty("area_code", "");

        LogUtil.e("WZ_TOPIC", "object:" + object);
        httpRequest(ApplicationConst.WZ_TOPIC, object, null, new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("WZ_TOPIC", "returnString:" + returnString);
                TopicResult result = gson.fromJson(returnString, TopicResult.class);
                if (result.result == 1) {
                    // The returned topic id becomes the q_id for the pay method list and the
                    // order.
                    topicId = result.msgTopicId;
                    selectPay(serviceTime, result.msgTopicId);
                } else {
                    Message msg = new Message();
                    msg.what = result.result;
                    msg.obj = result.msg;
                    errorHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sends the question with any attached pictures to WZ_WZZX in one request, using a multipart
     * upload when pictures exist and a form post otherwise, then goes on to selectPay with the
     * device time.
     */
    @Deprecated
    private void submitTwzx() {
        String content = editText.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "问题内容不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (content.length() > 500) {
            Toast.makeText(this, "问题内容不能超过500字！", Toast.LENGTH_LONG).show();
            return;
        }

        loadDialog.setTitleText("");
        loadDialog.show();

        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("senderId", userId);
        jsonObject.addProperty("receiverId", doctorDuty.doctor.user_id);
        jsonObject.addProperty("content", content);
        jsonObject.addProperty("questionTypeId", "10");
        jsonObject.addProperty("receiverName", doctorDuty.doctorName);
        jsonObject.addProperty("msgType", "02");
        jsonObject.addProperty("msgUseChannel", "000000");
        jsonObject.addProperty("readF", "1");
        // msgFlag "02" marks a message with pictures and "01" a text-only one.
        if (picViews != null && !picViews.isEmpty()) {
            jsonObject.addProperty("msgFlag", "02");
        } else {
            jsonObject.addProperty("msgFlag", "01");
        }
        jsonObject.addProperty("token", token);

        // Rebuilds the file list from the view tags; views without a tag are skipped.
        List<File> list = new ArrayList<>();
        if (picViews != null && !picViews.isEmpty()) {
            for (int i = 0; i < picViews.size(); i++) {
                String path = (String) picViews.get(i).getTag();
                if (path != null) {
                    list.add(new File(path));
                }
            }
        }

        FutureCallback<InputStream> callback = new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                // The dialog is dismissed before either branch, so it closes on failure as well as
                // on success.
                loadDialog.dismiss();
                // 网络或者超时异常
                if (e != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = "网络异常,请检查网络设置!";
                    errorHandler.sendMessage(msg);
                }
                if (result != null) {
                    Gson gson = new Gson();
                    TwwzResult twwzResult = null;
                    try {
                        twwzResult = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<TwwzResult>() {
                        }.getType());
                        // The returned id is used as the question id for selectPay, and rsMsg is
                        // the error text on failure.
                        if (twwzResult.result == 1) {
                            // 查询支付方式
                            selectPay(System.currentTimeMillis(), twwzResult.id);
                        } else {
                            Message msg = new Message();
                            msg.what = twwzResult.result;
                            msg.obj = twwzResult.rsMsg;
                            errorHandler.sendMessage(msg);
                        }
                    } catch (JsonSyntaxException exception) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "后台数据解析异常";
                        errorHandler.sendMessage(msg);
                    } catch (IOException ioException) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "后台数据IO异常";
                        errorHandler.sendMessage(msg);
                    }
                }
            }
        };
        // The choice of transport follows the file list, not picViews, so pictures whose tags are
        // missing fall back to a text post.
        if (!list.isEmpty()) {
            submitTwzxImage(jsonObject, callback, list.toArray(new File[list.size()]));
        } else {
            submitTwzxText(jsonObject, callback);
        }
    }

    /**
     * Sends reqData as a multipart field and each file under the same part name "file", with a 12
     * second timeout.
     */
    private void submitTwzxImage(JsonObject jsonObject, FutureCallback<InputStream> callback, File... files) {
        Builders.Any.B ion = Ion.with(this).load(ApplicationConst.WZ_WZZX)
                .setHeader("charset", "UTF-8")
                .setTimeout(12000);
        ion.setMultipartParameter("reqData", jsonObject.toString());
        for (File file : files) {
            ion.setMultipartFile("file", file);
        }
        ion.asInputStream().setCallback(callback);
    }

    /**
     * Form-encoded post of reqData alone, with JSON asked for in the reply.
     */
    private void submitTwzxText(JsonObject jsonObject, FutureCallback<InputStream> callback) {
        Builders.Any.U object = Ion.with(this).load(ApplicationConst.WZ_WZZX)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setBodyParameter("reqData", jsonObject.toString());
        object.asInputStream().setCallback(callback);
    }

    /**
     * Opens the consultation chat with the doctor, built from the current session, doctorDuty and
     * the question text still in the edit box; questionId becomes the record's orderId.
     */
    private void gotoKstwListActivity(String questionId) {
        ChatRecord chatRecord = new ChatRecord();
        chatRecord.sender = DoctorUtil.getChatUserId(this);
        chatRecord.senderName = prefs.getString("user_name", null);
        chatRecord.receiver = doctorDuty.doctor.user_id;
        chatRecord.receiverName = doctorDuty.doctor.doctor;
        chatRecord.title = editText.getText().toString();
        chatRecord.orderId = questionId;
        // The same tag sent with the topic, which links the chat record to that topic message.
        chatRecord.messageTag = msgTag;
        chatRecord.doctorPhoto = doctorDuty.doctor.photo;
        Intent intent = new Intent(this, WZChatActivity.class);
        intent.putExtra("user_name", prefs.getString("user_name", null));
        intent.putExtra("chatRecord", chatRecord);
        intent.putExtra("isOver", false);
        // Limits the intent to this app's package.
        intent.setPackage(getPackageName());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches the pay methods the hospital offers and shows them in a single-choice dialog; the
     * picked method's pay_code goes to payTwzxFee with the topic id.
     */
    private void selectPay(final long serviceTime, final String q_id) {
        // A missing topic id stops here with a toast, so no order is made without a saved
        // question.
        if (q_id == null || q_id.length() == 0) {
            Toast.makeText(this, "保存问诊信息失败，请重试！", Toast.LENGTH_LONG).show();
            return;
        }
        loadDialog.setTitleText("查询支付方式...");
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("hos_code", doctorDuty.hosCode);
        object.addProperty("identy_id", identy_id);
        object.addProperty("token", token);
        object.addProperty("pay_channel", "000000");
        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_00013", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                Log.e("S_00013", "returnString:" + returnString);
                // data_list is read before the result check, and it is only used when result is 1.
                PayHelper.PayListResult result = gson.fromJson(returnString, PayHelper.PayListResult.class);
                final ArrayList<PayHelper.PayBean> data_list = result.data_list;
                if (result.result == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("选择支付方式");
                    // The dialog cannot be dismissed by back or outside taps; only the cancel
                    // button or a choice closes it, and cancel ends the flow.
                    builder.setCancelable(false);
                    builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The adapter shows each PayBean through its toString, and the tapped index
                    // maps straight back to that bean.
                    final ArrayAdapter arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_singlechoice);
                    arrayAdapter.addAll(data_list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PayHelper.PayBean payBean = (PayHelper.PayBean) arrayAdapter.getItem(which);
                            payTwzxFee(payBean.pay_code, serviceTime, q_id);
                        }
                    });
                    builder.show();
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * 获取订单信息
     *
     * @param payMode   支付选项
     * @param serviceId 咨询主题ID
     */
    private void payTwzxFee(final String payMode, final long serviceTime, final String serviceId) {
        loadDialog.setTitleText("生成网络预约订单...");
        loadDialog.show();
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("source_origin", "1");
        object.addProperty("duty_id", doctorDuty.dutyId);
        object.addProperty("pay_mode", payMode);
        object.addProperty("treat_date", doctorDuty.dutyDate);
        object.addProperty("pay_channel", "000000");
        object.addProperty("on_clinc", "1");
        object.addProperty("q_id", serviceId);
        object.addProperty("sy_code", "01");
        object.addProperty("hos_code", doctorDuty.hosCode);
        object.addProperty("identy_id", identy_id);//就诊人ID
        object.addProperty("doctor_code", doctorDuty.doctorId);
        object.addProperty("area_code", "");

        LogUtil.e("T_01011", "object:" + object);
        // Posted through Ion rather than HttpRequestUtil, with a 20 second timeout and the bs_code
        // as a separate form field.
        Ion.with(this).load(ApplicationConst.WZ_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_01011")
                .setBodyParameter("reqData", object.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        // 网络或者超时异常
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            try {
                                String resultString = DoctorUtil.streamToString(result);
                                LogUtil.e("T_01011", "resultString:" + resultString);
                                SubmitInfoResult resultInfo = new Gson().fromJson(resultString, SubmitInfoResult.class);
                                if (resultInfo.result == 1) {
                                    // A fee of zero or less needs no payment, so the order is
                                    // confirmed with the chosen pay mode straight away; a fee of
                                    // 0.01 goes through checkOrderPay.
                                    if (resultInfo.data.fee1 <= 0) {
                                        confirmPay(payMode, resultInfo.data.order_number1);
                                    } else {
                                        SubmitInfoResult.SubmitInfo info = resultInfo.data;
                                        // 订单支付前强制进行订单检测
                                        checkOrderPay(payMode, doctorDuty.hosCode, identy_id, info, serviceId);
                                    }
                                } else {
                                    Message msg = new Message();
                                    msg.what = resultInfo.result;
                                    msg.obj = TextUtils.isEmpty(resultInfo.message) ? "失败" : resultInfo.message;
                                    errorHandler.sendMessage(msg);
                                }
                            } catch (JsonSyntaxException exception) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msg);
                            } catch (IOException ioException) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server (S_02011) whether the new order can still be paid, and only on result 1 goes
     * on to getPayMessage.
     */
    public void checkOrderPay(final String payMode, String hospitalCode, String mzh, final SubmitInfoResult.SubmitInfo info, final String serviceId) {
        loadDialog.setTitleText("正在检测订单是否可支付...");
        JsonObject object = DoctorUtil.getHttpJsonParam(this,
                new Pair<String, String>("hos_code", hospitalCode),
                new Pair<String, String>("identy_id", mzh),
                new Pair<String, String>("order_number", info.order_number1),
                new Pair<String, String>("pay_channel", "000000")
        );
        Log.e("S_02011", "checkOrderPay request");
        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_02011", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                Log.e("S_02011", "returnString:" + returnString);
                OpcCheckResult result = gson.fromJson(returnString, OpcCheckResult.class);
                if (result.result == 1) {
                    getPayMessage(payMode, info, serviceId);
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Fetches an optional notice (S_06039) to show before paying; on result 1 the message is shown
     * as HTML and getPayInfo runs once the user confirms, while any other result goes straight to
     * getPayInfo.
     */
    private void getPayMessage(final String payMode, final SubmitInfoResult.SubmitInfo info, final String serviceId) {
        loadDialog.setTitleText("获取支付信息中...");
        JsonObject object = DoctorUtil.getHttpJsonParam(this,
                new Pair<String, String>("hos_code", doctorDuty.hosCode),
                new Pair<String, String>("identy_id", identy_id),
                new Pair<String, String>("bs_type", "10"),
                new Pair<String, String>("pay_channel", "000000")
        );
        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_06039", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_06039", "returnString:" + returnString);
                com.valdavel.doctorQH.util.Result result = new Gson().fromJson(returnString, com.valdavel.doctorQH.util.Result.class);
                if (result.result == 1) {
                    new HtmlSweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentHtmlText(result.message)
                            .setConfirmText("确定")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    getPayInfo(payMode, info, serviceId);
                                }
                            })
                            .show();
                } else {
                    getPayInfo(payMode, info, serviceId);
                }
            }
        });
    }

    /**
     * Fetches the payment parameters for the order (T_02030) and starts the SDK that matches the
     * pay mode: "21" WeChat, "ST" Alipay, "08" UnionPay; any other mode leaves the callback
     * without action.
     */
    private void getPayInfo(final String paymMode, final SubmitInfoResult.SubmitInfo info, final String serviceId) {
        loadDialog.setTitleText("获取支付信息中...");
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("identy_id", identy_id);
        object.addProperty("order_number", info.order_number1);
        object.addProperty("pay_channel", "000000");

        LogUtil.e("T_02030", "object:" + object);
        object.addProperty("token", token);
        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "T_02030", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("T_02030", "returnString:" + returnString);
                // The same reply is parsed into a different type in each branch, so the pay mode
                // decides how the reply is read.
                if (TextUtils.equals(paymMode, "21")) {
                    // 微信支付
                    HttpRequestResult<WeixinPayInfo> requestResult = gson.fromJson(returnString, new TypeToken<HttpRequestResult<WeixinPayInfo>>() {
                    }.getType());
                    // When checkValidity fails, a fixed WeChat error text is shown with the
                    // reply's result code as what.
                    if (requestResult.checkValidity()) {
                        if (requestResult.result == 1) {
                            final IWXAPI wxapi = WXAPIFactory.createWXAPI(WZDzzxTwzxMainActivity.this,
                                    requestResult.data.pay_infos.appId, false);
                            // Registration, installation and the client's supported API level are
                            // all checked first; the first one that fails picks the error text,
                            // and the payment stops.
                            boolean reg = wxapi.registerApp(requestResult.data.pay_infos.appId);  //将应用的appid注册到微信
                            boolean installed = wxapi.isWXAppInstalled();  //判断是否安装微信
                            //微信版本是否支持支付
                            boolean supportAPI = wxapi.getWXAppSupportAPI() >= 0x22000001;
                            if (!reg || !installed || !supportAPI) {
                                Message msg = new Message();
                                msg.what = 1;
                                if (!reg) {
                                    msg.obj = "注册到微信失败";
                                } else if (!installed) {
                                    msg.obj = "未安装微信";
                                } else {
                                    msg.obj = "当期版本微信不支持支付功能，请升级";
                                }
                                errorHandler.sendMessage(msg);
                                return;
                            }

                            // Saves the patient id, the order number and their concatenation
                            // before the request; identy_id "7" and order "A1" give the token
                            // "7A1".
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("weixin_identy_id", identy_id);
                            edit.putString("weixin_order_number", info.order_number1);
                            edit.putString("weixin_order_token", identy_id + info.order_number1);
                            edit.apply();

                            PayReq req = new PayReq();
                            // Writes the app id into a shared static field of ApplicationConst, so
                            // code elsewhere that reads APP_ID sees this payment's id.
                            ApplicationConst.APP_ID = requestResult.data.pay_infos.appId;
                            req.appId = requestResult.data.pay_infos.appId;//当前微信的id
                            req.partnerId = requestResult.data.pay_infos.partnerId;//商户号
                            req.prepayId = requestResult.data.pay_infos.prepayId;//预支付交易会话ID
                            req.nonceStr = requestResult.data.pay_infos.nonceStr;//随机字符串
                            req.timeStamp = requestResult.data.pay_infos.timeStamp;//时间戳
                            req.packageValue = requestResult.data.pay_infos.packageValue;
                            req.sign = requestResult.data.pay_infos.sign;//签名

                            // This class does not continue the flow after sendReq for WeChat,
                            // unlike the Alipay and UnionPay branches.
                            wxapi.sendReq(req);

                        } else {
                            Message msg = new Message();
                            msg.what = requestResult.result;
                            msg.obj = requestResult.message;
                            errorHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = requestResult.result;
                        msg.obj = "微信支付异常！";
                        errorHandler.sendMessage(msg);
                    }
                } else if (TextUtils.equals(paymMode, "ST")) {
                    // 支付宝支付
                    PayHelper.PayInfoResult payInfoResult = new Gson().fromJson(returnString, PayHelper.PayInfoResult.class);
                    // Needs both result 1 and a non-empty pay_info string; the task gets the pay
                    // info, the mode and the order number in that order.
                    if (payInfoResult.result == 1 && !TextUtils.isEmpty(payInfoResult.data.pay_info)) {
                        new PayAsyncTask().execute(payInfoResult.data.pay_info, paymMode, info.order_number1);
                    } else {
                        Message msg = new Message();
                        msg.what = payInfoResult.result;
                        msg.obj = TextUtils.isEmpty(payInfoResult.message) ? "失败" : payInfoResult.message;
                        errorHandler.sendMessage(msg);
                    }
                } else if (TextUtils.equals(paymMode, "08")) {
                    // 银联支付
                    HttpRequestResult<UppayInfo> requestResult = gson.fromJson(returnString, new TypeToken<HttpRequestResult<UppayInfo>>() {
                    }.getType());
                    if (requestResult.result == 1 && !TextUtils.isEmpty(requestResult.data.pay_infos.tn)) {
                        // Setting the order number here is what lets onActivityResult treat the
                        // next "pay_result" intent as this payment's answer.
                        uppayOrderNumber = info.order_number1;
                        UPPayAssistEx.startPay(WZDzzxTwzxMainActivity.this, null, null, requestResult.data.pay_infos.tn, "00");
                    } else {
                        Message msg = new Message();
                        msg.what = requestResult.result;
                        msg.obj = TextUtils.isEmpty(requestResult.message) ? "失败" : requestResult.message;
                        errorHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Runs the Alipay payment call off the main thread, because pay waits for the payment UI to
     * finish; the outcome string, mode and order number are posted to payHandler in a Bundle.
     */
    class PayAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String payinfo = params[0];
            // 构造PayTask 对象
            PayTask alipay = new PayTask(WZDzzxTwzxMainActivity.this);
            // 调用支付接口
            String result = alipay.pay(payinfo, true);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            Bundle data = new Bundle();
            data.putString("payInfo", result);
            data.putString("payMode", params[1]);
            data.putString("orderNum", params[2]);
            msg.obj = data;
            // Posting to payHandler moves the result back to the thread that created the handler.
            payHandler.sendMessage(msg);
            return null;
        }
    }

    /**
     * @param payMode 支付方式
     * @param orderNum 订单ID
     */
    private void confirmPay(final String payMode, final String orderNum) {
        loadDialog.setTitleText("正在订单提交...");
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("identy_id", identy_id);
        object.addProperty("order_number", orderNum);
        object.addProperty("token", token);
        object.addProperty("pay_channel", "000000");
        object.addProperty("pay_mode", payMode);

        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "T_02031", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                PayHelper.PayInfoResult payInfoResult = new Gson().fromJson(returnString, PayHelper.PayInfoResult.class);
                if (payInfoResult.result == 1) {
                    SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                    dialog.setTitleText(payInfoResult.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    gotoNext(PayHelper.PayState.Succeed, orderNum);
                                }
                            })
                            .show();
                } else {
                    error(TextUtils.isEmpty(payInfoResult.message) ? "失败" : payInfoResult.message);
                }
            }
        });
    }

    /**
     * Set by requestTopic and read by gotoKstwListActivity; it stays 0 until a topic has been
     * sent.
     */
    private int msgTag;

    /**
     * On success, opens the chat for the order and closes this screen; on failure, starts the home
     * page with CLEAR_TOP and then the order list, so the user lands on the order list above home.
     */
    private void gotoNext(PayHelper.PayState payState, final String orderId) {
        if (payState == PayHelper.PayState.Succeed) {
            Toast.makeText(this, "支付成功！", Toast.LENGTH_LONG).show();
            gotoKstwListActivity(orderId);
            finish();
        } else {
            //跳转到首页
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            //跳转到订单页
            Intent consultationIntent = new Intent(this, PatientOrderActivity.class);
            // Asks the order screen to open the tab at position 2.
            consultationIntent.putExtra("tabposition", 2);
            startActivity(consultationIntent);

            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Reply shape for submitTwzx: id is the question id, and rsMsg is the message shown on
     * failure.
     */
    private class TwwzResult {
        String id;
        String msgFlag;
        int result;
        String rsMsg;
    }

    /**
     * The only what value payHandler handles; other values fall to the default branch.
     */
    private static final int SDK_PAY_FLAG = 1;

    private PayHelper payHelper;
    /**
     * Order number of a UnionPay payment in progress, or null; set in getPayInfo and cleared in
     * onActivityResult.
     */
    private String uppayOrderNumber;

    /**
     * Created during field setup on the main thread, so it handles PayAsyncTask results on the UI
     * thread.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Bundle bundle = (Bundle) msg.obj;
                    String s = bundle.getString("payInfo");
                    PayResult payResult = new PayResult(s);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(WZDzzxTwzxMainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // Confirms with the mode and order number carried in the Bundle, which for
                        // this path is always "ST".
                        confirmPay(bundle.getString("payMode"), bundle.getString("orderNum"));
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(WZDzzxTwzxMainActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(WZDzzxTwzxMainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                        // Both the pending "8000" state and outright failure go to the failure
                        // screens, so a pending payment is not confirmed here.
                        gotoNext(PayHelper.PayState.Failure, null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows msg.obj in an error alert; obj must be a String or null, and the what code is not
     * used.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String msgContent = (String) msg.obj;
            SweetAlertDialog errorAlert = new SweetAlertDialog(WZDzzxTwzxMainActivity.this, SweetAlertDialog.ERROR_TYPE);
            errorAlert.setContentText(msgContent)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        }
    };
}
