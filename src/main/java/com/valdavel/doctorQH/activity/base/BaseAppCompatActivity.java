/*
 * Base activity that gives subclasses shared services: a main-thread handler that shows String
 * messages as error dialogs, a loading dialog, a background HandlerThread, and HTTP requests
 * routed through HttpRequestUtil. On every resume it sends the user to LoginActivity once the
 * stored login is older than 72 hours. Picture requests (takePicture, choosePicture,
 * showSelectFile) record a crop Size and a caller object, then start an activity for result.
 * onActivityResult then crops through the system crop intent or compresses the image, and passes
 * the new file path and the same object to onGetImageResult. Login-gated work goes through
 * checkUserInfoAndCallback, which runs a Runnable at once or after LoginActivity returns RESULT_OK
 * for request 256.
 */
package com.valdavel.doctorQH.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.LoginActivity;
import com.valdavel.doctorQH.lib.DatePicker;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.model.PubCodeItem;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.valdavel.doctorQH.util.ImageUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.valdavel.doctorQH.util.Size;
import com.valdavel.doctorQH.view.DatePickerDialog;
import com.valdavel.doctorQH.view.StringPickerDialog;
import com.valdavel.doctorQH.view.StringPickerDialog.OnStringPickListener;
import com.valdavel.doctorQH.view.StringPickerDialog.StringPickerItem;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements HttpRequestCallBackHelper by exposing the shared loading dialog and errorHandler, so
 * request callbacks can show progress and post error text back to this activity.
 */
public class BaseAppCompatActivity extends AppCompatActivity implements HttpRequestCallBackHelper {

    protected InputMethodManager imm;
    /**
     * Null until onCreate; points at the private "com.valdavel.doctorQH" preferences file, the same
     * file checkLastLoginDate reads "login_date" from.
     */
    protected SharedPreferences prefs;

    /**
     * Default crop edge in pixels; setCrop substitutes these for any non-positive width or height.
     */
    public static final int CROP_PICTURE_X = 500;
    public static final int CROP_PICTURE_Y = 500;

    /**
     * Set to this in onCreate; httpRequest and getAlertDialogBuilder read it, so they must not be
     * called before onCreate.
     */
    protected Context mContext;

    protected Gson gson;

    /**
     * Created during field initialisation with no Looper argument, so it binds to the thread
     * constructing the activity, normally the main thread, and the dialog is shown there. msg.obj
     * must be a String or the cast throws. Returning false lets the Handler's own handleMessage
     * run too, which does nothing here.
     */
    protected Handler errorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String str = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(BaseAppCompatActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setContentText(str).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
            return false;
        }
    });

    /**
     * Crop target for the current picture request; null means no cropping, and onActivityResult
     * then compresses the image instead. Replaced by setCrop on every request.
     */
    private Size mCropPicture = null;

    public BaseAppCompatActivity() {
        super();
        gson = new Gson();
    }

    /**
     * 标题栏：返回与标题（layout_title_back_bar）
     */
    protected void initTitleBar(CharSequence title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView, new android.support.v7.app.ActionBar.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        ((android.support.v7.widget.Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView) customView.findViewById(R.id.title_text)).setText(title);
    }

    /**
     * 标题栏的返回（initTitleBar 的标题栏）
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created eagerly here; getLoadDialog only rebuilds it if it is null.
        loadDialog = DoctorUtil.getLoadDialog(this, null);

        // Background thread that lives from onCreate to onDestroy; Runnables posted to asynHandler
        // run on it rather than on the UI thread.
        asynThread = new HandlerThread("asynchronous thread");
        asynThread.start();
        asynHandler = new Handler(asynThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLastLoginDate();
    }

    @Override
    protected void onDestroy() {
        // Quitting stops the looper, so any work still queued on asynHandler is dropped and never
        // runs.
        asynThread.quit();
        super.onDestroy();
    }

    /**
     * The camera writes its photo under this name inside ApplicationConst.SAVE_IMAGE_PATH,
     * overwriting the previous capture.
     */
    protected final static String TEMP_IMG_NAME = "tmp_image.png";

    protected final static String TEMP_CROP_IMG_NAME = "tmp_crop_image.png"; //裁剪临时图像文件名

    /**
     * Request codes 1 to 5 are routed in onActivityResult; they must stay distinct from each other
     * and from 256, which the login flow uses.
     */
    protected static final int REQUEST_CODE_LOCAL = 0x5;

    protected static final int REQUEST_CODE_CAMERA = 0x4;

    protected static final int CHOOSE_PICTURE = 0x2;

    protected static final int TAKE_PICTURE = 0x1;

    protected static final int CROP_PICTURE = 0x3;

    /**
     * Caller object stored with each picture request and handed back unchanged to
     * onGetImageResult, so a subclass can tell which request finished. Only one request is tracked
     * at a time; a new request replaces it.
     */
    private Object mGetPictureObj;

    private HandlerThread asynThread;

    protected Handler asynHandler;

    protected SweetAlertDialog loadDialog;

    @Override
    public SweetAlertDialog getLoadDialog() {
        if (loadDialog == null) {
            loadDialog = DoctorUtil.getLoadDialog(this, null);
        }
        return loadDialog;
    }

    @Override
    public Handler getHandler() {
        return errorHandler;
    }

    public void httpRequest(String url, JsonObject reqData,
                            String bsCode, HttpRequestCallBack callback) {
        // Default timeout of 20000 ms.
        httpRequest(url, reqData, bsCode, 20000, callback);
    }

    public void httpRequest(String url, JsonObject reqData, String bsCode, int timeout, HttpRequestCallBack callback) {
        HttpRequestUtil.httpRequest(mContext, url, reqData, bsCode, timeout, callback);
    }

    private void checkLastLoginDate() {
        // Runs on every onResume. It skips classes that DoctorUtil.isNotCheckClass accepts, and
        // skips when no "login_date" is stored (default 0). The limit 72*60*60*1000 = 259,200,000
        // ms fits in an int. Example: a login stamped 73 hours ago gives 262,800,000 > limit. The
        // user then sees a toast, LoginActivity starts with NEW_TASK and CLEAR_TOP, and this
        // activity finishes with no transition animation.
        if (DoctorUtil.isNotCheckClass(this.getClass())) return;
        SharedPreferences prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        long loginDateStamp = prefs.getLong("login_date", 0);
        if (loginDateStamp == 0) {
            return;
        }
        if (System.currentTimeMillis() - loginDateStamp > 72 * 60 * 60 * 1000) {
            Toast.makeText(this, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 检查用户信息，异常则返回false
     */
    protected boolean checkUserInfo() {
        return DoctorUtil.isLogin(this);
    }

    /**
     * 登录成功后回调
     */
    protected Runnable loginCallback;

    /**
     * 启动登录，并且在登录成功后执行callback
     *
     * @param callback 登录成功后执行的回调
     */
    public void loginAndCallback(Runnable callback) {
        // A null callback starts no login. The callback is stored after launch and runs only when
        // onActivityResult sees request 256 with RESULT_OK; a second call before then replaces the
        // first callback.
        if (callback == null) {
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setPackage(this.getPackageName());
        // 登录页不保留在历史栈中
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("is_for_result", true);
        startActivityForResult(intent, 256);
        loginCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picture or login request does nothing and its
        // stored callback or object stays in place.
        if (resultCode == Activity.RESULT_OK) {
            String savePath = ApplicationConst.SAVE_IMAGE_PATH;
            switch (requestCode) {
                // The camera photo is at SAVE_IMAGE_PATH/TEMP_IMG_NAME. With a crop size it goes
                // to the crop activity and comes back under CROP_PICTURE. Otherwise it is
                // compressed with limits 800 and 800 into a new hash-prefixed file, and that path
                // reaches onGetImageResult only if compressImg returned true.
                case TAKE_PICTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        if (mCropPicture != null) {
                            cropImage(Uri.fromFile(new File(savePath, TEMP_IMG_NAME)), mCropPicture.getWidth(), mCropPicture.getHeight(), CROP_PICTURE);
                        } else {
                            final String rename = getRename(savePath + File.separator + TEMP_IMG_NAME);
                            boolean ret = ImageUtil.compressImg(savePath + File.separator + TEMP_IMG_NAME, rename, 800, 800);
                            if (ret) {
                                onGetImageResult(rename, mGetPictureObj);
                            }
                        }
                    }
                    break;
                // Gallery result. The Uri is either cropped directly, or resolved to a file path
                // by getPath and compressed the same way as a camera photo; a failed compression
                // shows the get_img_failed toast. A result without a Uri is a subclass's own
                // request 2 (e.g. MedicalCardActivity's card binding), not a picture.
                case CHOOSE_PICTURE:
                    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        if (mCropPicture != null) {
                            cropImage(uri, mCropPicture.getWidth(), mCropPicture.getHeight(), CROP_PICTURE);
                        } else {
                            String path = getPath(uri);
                            String rename = getRename(path);
                            DisplayMetrics metric = getResources().getDisplayMetrics();
                            boolean ret = ImageUtil.compressImg(path, rename, 800, 800);
                            if (ret) {
                                onGetImageResult(rename, mGetPictureObj);
                            } else {
                                Toast.makeText(this, R.string.get_img_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CROP_PICTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The crop activity wrote to the fixed crop path. Moving it to a unique
                        // name keeps the next crop from overwriting a file a subclass may still
                        // hold.
                        String crop = getCropImagePath();
                        String target = renameImageFile(crop);
                        onGetImageResult(target, mGetPictureObj);
                    }
                    break;
                case REQUEST_CODE_LOCAL: // 选择本地图片
                    // The Uri from selectPicFromLocal goes straight to onSelectImageLocal, with no
                    // crop or compression.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            onSelectImageLocal(selectedImage);
                        }
                    }
                    break;
                case 256:
                    // The stored callback runs on the UI thread; it is not cleared afterwards, so
                    // it stays in loginCallback.
                    if (loginCallback != null) {
                        runOnUiThread(loginCallback);
                    }
                    break;
                case 10:
                    // The UnionPay plugin's answer (pay_result) goes to the payment in progress.
                    if (data != null) {
                        PayOrderHelper.onUPPayResult(data.getStringExtra("pay_result"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检查用户信息，已登录则直接执行callback，否则尝试登录并在登录成功后执行callback
     *
     * @param callback 要执行的回调
     */
    public void checkUserInfoAndCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        if (checkUserInfo()) {
            // runOnUiThread runs the callback at once when already on the UI thread, otherwise it
            // posts it.
            runOnUiThread(callback);
            return;
        }
        loginAndCallback(callback);
    }

    protected void showDatePickerYM(final TextView view, String title) {
        // The same pattern parses the TextView's current text and formats the picked date, so the
        // field keeps one format.
        final String dataFormat = "yyyy-MM";
        showDatePickerYM(view, title, dataFormat);
    }

    protected void showDatePickerYMD(final TextView view, String title) {
        final String dataFormat = "yyyy-MM-dd";
        showDatePicker(view, title, dataFormat);
    }

    /**
     * Seeds the picker from the TextView's text parsed with dataFormat; if parsing returns null
     * the picker starts at the current date. The picked year and month are formatted back into the
     * same TextView. A null title becomes "", and the Holo light theme is applied only on
     * Honeycomb and later.
     */
    protected void showDatePickerYM(final TextView view, String title, final String dataFormat) {
        Calendar canlendar = Calendar.getInstance();
        Date date = DoctorUtil.stringToDate(dataFormat, view.getText().toString());
        if (date != null) {
            canlendar.setTime(date);
        }
        DatePickerDialog datePickerDialog;
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view1, int year,
                                  int month, int dayOfMonth) {
                view.setText(DoctorUtil.formatDate(dataFormat, year, month, dayOfMonth));
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                    title == null ? "" : title, onDateSetListener,
                    canlendar.get(Calendar.YEAR), canlendar.get(Calendar.MONTH));
        } else {
            datePickerDialog = new DatePickerDialog(this, title == null ? "" : title, onDateSetListener,
                    canlendar.get(Calendar.YEAR), canlendar.get(Calendar.MONTH));
        }
        datePickerDialog.show();
    }

    /**
     * Works like showDatePickerYM but also passes the day of month, so the dialog offers year,
     * month and day.
     */
    protected void showDatePicker(final TextView view, String title, final String dataFormat) {
        Calendar canlendar = Calendar.getInstance();
        Date date = DoctorUtil.stringToDate(dataFormat, view.getText().toString());
        if (date != null) {
            canlendar.setTime(date);
        }
        DatePickerDialog datePickerDialog;
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view1, int year,
                                  int month, int dayOfMonth) {
                view.setText(DoctorUtil.formatDate(dataFormat, year, month, dayOfMonth));
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                    title == null ? "" : title, onDateSetListener,
                    canlendar.get(Calendar.YEAR), canlendar.get(Calendar.MONTH), canlendar.get(Calendar.DATE));
        } else {
            datePickerDialog = new DatePickerDialog(this, title == null ? "" : title, onDateSetListener,
                    canlendar.get(Calendar.YEAR), canlendar.get(Calendar.MONTH), canlendar.get(Calendar.DATE));
        }
        datePickerDialog.show();
    }

    /**
     * Null disables cropping for the next request; a non-positive dimension is replaced by the 500
     * default. Example: Size(0, 300) becomes Size(500, 300), and Size(-1, 0) becomes Size(500,
     * 500) through two replacements.
     */
    protected void setCrop(Size size) {
        mCropPicture = size;
        if (mCropPicture == null) {
            return;
        }
        if (mCropPicture.getWidth() <= 0) {
            mCropPicture = new Size(CROP_PICTURE_X, mCropPicture.getHeight());
        }
        if (mCropPicture.getHeight() <= 0) {
            mCropPicture = new Size(mCropPicture.getWidth(), CROP_PICTURE_Y);
        }
    }

    /**
     * Uses the Holo light theme where the platform offers it, with the context set in onCreate.
     */
    protected AlertDialog.Builder getAlertDialogBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            return new AlertDialog.Builder(mContext);
        }
    }

    /**
     * Records the crop size and object, then shows a full-screen, transparent popup anchored to
     * the bottom of parent. Camera or gallery starts the same intents as takePicture or
     * choosePicture and dismisses the popup; cancel only dismisses it.
     */
    protected void showSelectFile(View parent, Object object, Size size) {
        setCrop(size);
        mGetPictureObj = object;
        View view = getLayoutInflater().inflate(R.layout.get_image_select, null);
        final PopupWindow dialog = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        // 对话框背景透明
        dialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.img_source_cam) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 指定调用相机拍照后照片的储存路径
                    File path = new File(ApplicationConst.SAVE_IMAGE_PATH);
                    // Creates the directory first so the camera app has somewhere to write
                    // TEMP_IMG_NAME.
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(ApplicationConst.SAVE_IMAGE_PATH, TEMP_IMG_NAME)));
                    startActivityForResult(intent, TAKE_PICTURE);
                } else if (v.getId() == R.id.img_source_lib) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, CHOOSE_PICTURE);
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.img_source_cam).setOnClickListener(listener);
        view.findViewById(R.id.img_source_lib).setOnClickListener(listener);
        dialog.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private String getCropImagePath() {
        // One fixed file for every crop, so each crop overwrites the last until renameImageFile
        // moves it.
        return ApplicationConst.SAVE_IMAGE_PATH + "/" + "crop" + ".jpg";
    }

    /**
     * 生成带时间哈希前缀的新图片文件路径
     */
    private String getRename(String path) {
        // The name is SAVE_IMAGE_PATH joined directly with the hash of the current Date and the
        // source file's name. Example: hash 12345 and source ".../tmp_image.png" give
        // SAVE_IMAGE_PATH + "12345tmp_image.png". Date's hash depends only on its millisecond
        // time, so two calls in the same millisecond produce the same name.
        int imageKey = Calendar.getInstance().getTime().hashCode();
        String pathDir = ApplicationConst.SAVE_IMAGE_PATH;
        File rawFile = new File(path);
        return pathDir + String.valueOf(imageKey) + rawFile.getName();
    }

    private String renameImageFile(String path) {
        // Moves the file only if it exists; the target path is returned either way.
        String target = getRename(path);
        File imageFile = new File(path);
        if (imageFile.exists()) {
            imageFile.renameTo(new File(target));
        }
        return target;
    }

    /**
     * 根据Uri查询文件路径
     */
    private String getPath(Uri imageUri) {
        // Queries the content resolver for the DATA column and reads it from the first row; the
        // Uri must match at least one row.
        String[] project = {MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(imageUri, project, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    protected void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
        // Requests a 1:1 crop scaled to outputX by outputY, saved as JPEG to the fixed crop path;
        // the result returns under requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCropImagePath())));
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Subclass hook: receives the final image path and the object passed with the request. It does
     * nothing by default.
     */
    protected void onGetImageResult(String expath, Object object) {

    }

    /**
     * 直接打开图库选择图片
     */
    protected void choosePicture(Object object, Size size) {
        // The chosen image comes back under CHOOSE_PICTURE and is cropped or compressed according
        // to size.
        setCrop(size);
        mGetPictureObj = object;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CHOOSE_PICTURE);
    }

    /**
     * 调用系统相机拍照
     */
    protected void takePicture(Object object, Size size) {
        // The photo comes back under TAKE_PICTURE; size decides between cropping and compressing.
        setCrop(size);
        mGetPictureObj = object;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
        File path = new File(ApplicationConst.SAVE_IMAGE_PATH);
        if (!path.exists()) {
            path.mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(ApplicationConst.SAVE_IMAGE_PATH, TEMP_IMG_NAME)));
        startActivityForResult(intent, TAKE_PICTURE);
    }

    /**
     * 成功选择本地图片之后回调
     */

    protected void onSelectImageLocal(Uri selectedImage) {

    }

    /**
     * find the position of selector.
     */
    protected int getIndexByText(String text, List<PubCodeItem> dataList) {
        // Returns the first index whose item value equals text, or -1 for empty text, a null or
        // empty list, or no match.
        if (TextUtils.isEmpty(text) || dataList == null || dataList.isEmpty()) return -1;
        for (int i = 0; i < dataList.size(); i++) {
            if (TextUtils.equals(text, dataList.get(i).value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 初始化spinner
     */
    protected void initSpinnerSelectItem(Spinner spinner, List<?> data) {
        // The unchecked cast lets any list element type through; each element is displayed using
        // its toString.
        ArrayAdapter<?> xaAdapter = new ArrayAdapter<Object>(mContext, R.layout.spinner_item_2, (List<Object>) data);
        xaAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        spinner.setAdapter(xaAdapter);
    }

    protected void hideSoftKeyboard() {
        View focus = this.getCurrentFocus();
        // Nothing to hide when no view holds focus.
        if (focus == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showStringPickerDialog(String title, String value, List<StringPickerItem> items, OnStringPickListener onStringPickListener) {
        StringPickerDialog stringPickerDialog;
        // A null title or value is passed as "".
        stringPickerDialog = new StringPickerDialog(this, onStringPickListener, AlertDialog.THEME_HOLO_LIGHT,
                title == null ? "" : title, items, value == null ? "" : value);
        stringPickerDialog.show();
    }

    protected void showTextViewPicker(String title, final TextView textView, List<StringPickerItem> dateItems) {
        // Preselects using the TextView's current text. On pick it shows the item's value and
        // stores the item's key as a tag under R.id.string_picker_tag for later reading.
        showStringPickerDialog(title,
                textView.getText().toString(),
                dateItems,
                new OnStringPickListener() {
                    @Override
                    public void onStringPick(StringPickerItem stringPickerItem) {
                        textView.setText(stringPickerItem.value);
                        textView.setTag(R.id.string_picker_tag, stringPickerItem.key);
                    }
                }
        );
    }

    protected void selectPicFromLocal() {
        Intent intent;
        // Below API 19 it uses ACTION_GET_CONTENT for any image type, otherwise ACTION_PICK on
        // external images; both return under REQUEST_CODE_LOCAL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    private void onGetImageResult(Bitmap bitmap) {
    }
}
