/*
 * Lets the user write a quick question with text and up to four photos, then posts it to the
 * WZ_KSTW endpoint. Photos come from the camera, which writes to cameraFile, or from the gallery,
 * and both return through onActivityResult, which passes a file path to showSelectImage. Each
 * picked image becomes an inflated thumbnail view whose tag holds its path. picViews keeps these
 * views in order, and each of the four picLayout slots shows at most one. On submit the text is
 * checked, the tags become a file list, and the request is sent multipart when there are files and
 * form-encoded otherwise; one shared callback routes failures to errorHandler and success to the
 * list screen.
 */
package com.valdavel.doctorQH.activity.wz;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.util.PathUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WZKstwGuideActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares them to tell a
     * camera return from a gallery return.
     */
    protected static final int REQUEST_CODE_LOCAL = 3;
    protected static final int REQUEST_CODE_CAMERA = 2;
    private static final int ITEM_TAKE_PICTURE = 1;
    private static final int ITEM_PICTURE = 2;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * Set just before the camera is launched and read back in onActivityResult. The camera writes
     * the photo to this path, so the field must keep its value until the result arrives.
     */
    protected File cameraFile;

    private EditText editText;

    private View btnTakePic;
    private View btnSelectPic;

    private LinearLayout picLayout1;
    private LinearLayout picLayout2;
    private LinearLayout picLayout3;
    private LinearLayout picLayout4;

    /**
     * Holds the thumbnails of the chosen images in order, at most four. After refreshPicLayouts,
     * position i is shown in slot i+1, and each view's tag is the image path that is later
     * uploaded.
     */
    private List<View> picViews = new ArrayList<>();

    private Dialog loadDialog;

    private SharedPreferences prefs;
    private String token;
    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }

        initActionBar();
        imageLoader = new ImageLoader(WZKstwGuideActivity.this,true);
        inflater = LayoutInflater.from(WZKstwGuideActivity.this);

        // The token and user id are read once here and sent with the submit request; either can be
        // null if it was never stored.
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                MODE_PRIVATE);
        token = prefs.getString("token",null);
        userId = prefs.getString("user_id",null);

        setContentView(R.layout.activity_wz_kstw_guide);
        editText = (EditText)findViewById(R.id.edit_text);

        btnTakePic = findViewById(R.id.take_pic);
        btnTakePic.setOnClickListener(this);
        btnSelectPic= findViewById(R.id.select_pic);
        btnSelectPic.setOnClickListener(this);

        picLayout1 = (LinearLayout)findViewById(R.id.pic_1);
        picLayout2 = (LinearLayout)findViewById(R.id.pic_2);
        picLayout3 = (LinearLayout)findViewById(R.id.pic_3);
        picLayout4 = (LinearLayout)findViewById(R.id.pic_4);
        // Built once and reused: it is shown when a submit starts and dismissed when that submit's
        // callback runs.
        loadDialog = DoctorUtil.getLoadDialog(WZKstwGuideActivity.this,null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // 引入自定义ActionBar
        View actionbarView = getLayoutInflater().inflate(R.layout.layout_title_back_text,null);
        actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Toolbar parent =(Toolbar) actionbarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView)actionbarView.findViewById(R.id.title_text);
        title.setText("快速提问");
        TextView extra =  (TextView)actionbarView.findViewById(R.id.extra_text);
        extra.setText("提交");
        extra.setOnClickListener(this);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns a new full-size, top-aligned EditText with a symptom-description hint; it is not
     * attached to any layout here.
     */
    public EditText getContentView() {
        EditText textView = new EditText(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(param);
        textView.setPadding(4, 6, 4, 6);
        textView.setHint("请详细描述你的症状、疾病和身体状况，便于医生更准确的分析。");
        textView.setGravity(Gravity.TOP);
        return textView;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.extra_text){
              submitKstw();
        }else if(vid == R.id.take_pic) {
            selectPicFromCamera();
        }else if(vid == R.id.select_pic) {
            selectPicFromLocal();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a camera file that was never written is not
        // shown.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) { // 拍照返回
                // The camera can return without having written the file, so the file's existence
                // is checked before it is decoded.
                if (cameraFile != null && cameraFile.exists())
                    showSelectImage(cameraFile.getAbsolutePath());
            } else if (requestCode == REQUEST_CODE_LOCAL) { // 本地图片返回
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        showSelectImageByUri(selectedImage);
                    }
                }
            }
        }
    }

    @Override
    protected void selectPicFromLocal() {
        // Both pickers stop at four pictures, matching the four display slots; a fifth picture
        // would find no free slot in getPicLayout.
        if (picViews.size() >= 4) {
            Toast.makeText(WZKstwGuideActivity.this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        // Below API 19 a generic GET_CONTENT chooser limited to images is used; from API 19 on,
        // the MediaStore pick action is used instead.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }


    /**
     * 拍照
     */
    protected void selectPicFromCamera() {
        if (picViews.size() >= 4) {
            Toast.makeText(WZKstwGuideActivity.this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(WZKstwGuideActivity.this, "SD卡不存在，不能拍照。", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is the current chat user followed by the current time in milliseconds, so
        // successive shots get distinct names. The parent directories are created first so the
        // target directory exists before the camera writes to it.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), EMClient.getInstance().getCurrentUser()
                + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                REQUEST_CODE_CAMERA);
    }

    /**
     * 根据图库图片uri显示所选图片
     */
    @SuppressWarnings("deprecation")
    public void showSelectImageByUri(Uri selectedImage) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // Resolves the picked Uri to a file path through the DATA column.
        Cursor cursor = this.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
            String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            // A missing path, or the literal text null, ends handling without showing anything.
            if (picturePath == null || picturePath.equals("null")) {
                return;
            }
            showSelectImage(picturePath);
        } else {
            // With no cursor, the Uri's path is used directly as a file path, and a path that does
            // not exist is dropped.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                return;
            }
            showSelectImage(file.getAbsolutePath());
        }
    }


    protected void showSelectImage(final String imagePath) {
        // Takes the first empty slot. When all four slots are filled, or the bitmap cannot be
        // decoded, the image is skipped without a message and picViews is unchanged.
        LinearLayout picLayout = getPicLayout();
        if( picLayout != null ){
            File imgFile = new File(imagePath);
            Bitmap b = imageLoader.decodeFile(imgFile);
            if( null != b ){
                final View view =inflater.inflate(R.layout.activity_wz_kstw_guide_img_selected,null);
                picLayout.addView(view);
                ImageView imgView =(ImageView)view.findViewById(R.id.image);
                imgView.setImageBitmap(b);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WZKstwGuideActivity.this, EaseShowBigImageNewActivity.class);
                        intent.putExtra("imageLocalPath", imagePath);
                        startActivity(intent);
                    }
                });
                // Deleting removes the view from picViews and repacks the slots, so the remaining
                // images shift left; for example, removing the 2nd of 3 images moves the 3rd into
                // slot 2.
                view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        picViews.remove(view);
                        refreshPicLayouts();
                    }
                });
                // The path stored as the tag is what submitKstw reads back to build the upload
                // list.
                view.setTag(imagePath);
                picViews.add(view);
            }
        }
    }

    /**
     * Scans the slots in order and returns the first one with no child. refreshPicLayouts keeps
     * the filled slots contiguous from slot 1, so the slot returned also matches the next position
     * in picViews.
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
        }else{
            return null;
        }
    }

    private void refreshPicLayouts() {
        // All slots are emptied first so each view is detached from its old parent before it is
        // added again. Adding a view that still has a parent would throw.
        picLayout1.removeAllViews();
        picLayout2.removeAllViews();
        picLayout3.removeAllViews();
        picLayout4.removeAllViews();
        int len = picViews.size();
        if(len>0){
            picLayout1.addView(picViews.get(0));
        }
        if(len>1){
            picLayout2.addView(picViews.get(1));
        }
        if(len>2){
            picLayout3.addView(picViews.get(2));
        }
        if(len>3){
            picLayout4.addView(picViews.get(3));
        }
    }
    /**
     * Gson fills these fields from the reply JSON by name. A result of 1 means success; any other
     * value is reported with rsMsg.
     */
    private class Result{
        int result;
        String rsMsg;
        String id;
        String msgFlag;//02图文，01文本
    }

    private void submitKstw() {
        String content =editText.getText().toString();
        // The text is required and capped at 500 characters; for example, 501 characters is
        // rejected before any dialog is shown or request sent.
        if(TextUtils.isEmpty(content)){
            Toast.makeText(WZKstwGuideActivity.this, "问题内容不能为空！", Toast.LENGTH_LONG).show();
            return;
        }
        if(content.length()> 500){
            Toast.makeText(WZKstwGuideActivity.this, "问题内容不能超过500字！", Toast.LENGTH_LONG).show();
            return;
        }
        loadDialog.show();
        JsonObject obj = DoctorUtil.getHttpDefaultJsonParam(WZKstwGuideActivity.this);
        obj.addProperty("senderId", userId);
        obj.addProperty("content", content);
        obj.addProperty("questionTypeId", "00");
        obj.addProperty("msgType", "02");
        obj.addProperty("msgUseChannel", "000000");
        obj.addProperty("readF", "1");
        if(picViews!=null && !picViews.isEmpty()){
            obj.addProperty("msgFlag", "02");//01字，02字图
        }else{
            obj.addProperty("msgFlag", "01");//01字，02字图
        }
        obj.addProperty("token", token);
        // Paths are taken from each thumbnail's tag in display order. A null tag is skipped, so
        // files can be shorter than picViews.
        List<File> files = new ArrayList<>();
        if(picViews!=null && !picViews.isEmpty()){
            for(int i=0;i<picViews.size();i++){
                String fileName = (String)picViews.get(i).getTag();
                if(fileName!=null)
                    files.add(new File(fileName));
            }
        }

        FutureCallback<InputStream> callback = new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream inputStream) {
                // The dialog is dismissed on every outcome, before the reply is examined.
                loadDialog.dismiss();
                // A transport error posts a message but does not return, so the stream check below
                // still decides whether a reply is parsed.
                if( null != e ){
                    Message m = new Message();
                    m.what = 1;
                    m.obj = "网络异常,请检查网络设置!";
                    errorHandler.sendMessage(m);
                }
                if (inputStream != null) {
                    Gson gson = new Gson();
                    try {
                        Type jsonType = new TypeToken<Result>() {}.getType();
                        Result result = gson.fromJson(DoctorUtil.streamToString(inputStream), jsonType);
                        // Any result other than 1 is posted with the server's rsMsg. errorHandler
                        // shows only the text, so the what code does not change the dialog.
                        if( result == null ){
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "后台数据解析异常";
                            errorHandler.sendMessage(m);
                        }else if( result.result == 1 ){
                            gotoKstwListActivity();
                        }else{
                            Message m = new Message();
                            m.what = result.result;
                            m.obj = result.rsMsg;
                            errorHandler.sendMessage(m);
                        }
                    }catch(JsonSyntaxException jse){
                        Message m = new Message();
                        m.what = 1;
                        m.obj = "后台数据解析异常";
                        errorHandler.sendMessage(m);
                    } catch (IOException ioe) {
                        Message m = new Message();
                        m.what = 1;
                        m.obj = "后台数据IO异常";
                        errorHandler.sendMessage(m);
                    }
                }
            }
        };
        // The file list chooses the transport: the request is multipart when there are files and a
        // form-encoded body otherwise.
        if(!files.isEmpty()){
            submitKstwImage(obj, callback, files.toArray(new File[files.size()]));
        }else{
            submitKstwText(obj,callback);
        }
    }

    private void submitKstwImage(JsonObject jsonObject,FutureCallback<InputStream> callback,File... files){
        Builders.Any.B bb = Ion.with(this).load(ApplicationConst.WZ_KSTW)
                            .setHeader("charset","UTF-8")
                            .setTimeout(12000);
        // reqData carries the JSON as a text part, and every image is added under the same part
        // name, file, one part per image.
        bb.setMultipartParameter("reqData", jsonObject.toString());
        for (File file : files) {
            bb.setMultipartFile("file", file);
        }
        bb.asInputStream().setCallback(callback);
    }

    private void submitKstwText(JsonObject jsonObject,FutureCallback<InputStream> callback){
        // With no files, the same JSON is sent as the form field reqData, with a JSON Accept
        // header.
        Builders.Any.U u = Ion.with(this).load(ApplicationConst.WZ_KSTW)
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setHeader("Accept", "application/json")
                        .setBodyParameter("reqData", jsonObject.toString());
        u.asInputStream().setCallback(callback);
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper.
     * Results from the network callback are posted here so the error dialog is shown from that
     * thread.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String error_msg = (String)msg.obj;
            new SweetAlertDialog(WZKstwGuideActivity.this,SweetAlertDialog.ERROR_TYPE)
                    .setContentText(error_msg)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /**
     * Opens WZWdtwActivity within this app's package and finishes this screen without animation,
     * so pressing back does not return to the submitted form.
     */
    private void gotoKstwListActivity() {
        Intent intent = new Intent(WZKstwGuideActivity.this,WZWdtwActivity.class);
        intent.setPackage(WZKstwGuideActivity.this.getPackageName());
        WZKstwGuideActivity.this.startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
