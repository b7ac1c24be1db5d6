/*
 * Collects static helpers with no state of their own: request parameters, stream and HTTP reading,
 * dialogs and window brightness, login and network status, date and number formatting, MD5 and
 * masking, identity-number checks, barcode and NV21 image processing, and recursive deletion.
 * Login status, identy_id and the chat user id are read from the PREFS_NAME preferences under the
 * keys has_login, identyId and user_id, which nothing here writes. getHttpJsonParam starts from
 * getHttpDefaultJsonParam. streamToString, getByteArrayInputStream and the HTTP methods all gather
 * bytes through readAll, and the NV21 rotation places each byte through target.
 */
package com.valdavel.doctorQH.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.valdavel.doctorQH.model.ScreenRotationDegree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * 公共工具方法
 */
public class DoctorUtil {

    /**
     * 应用的SharedPreferences文件名
     */
    public static final String PREFS_NAME = "com.valdavel.doctorQH";

    /**
     * 不检查登录超时的页面（登录、注册、找回密码等流程中的页面）
     */
    private static final Set<String> NOT_CHECK_CLASSES = new HashSet<String>(Arrays.asList(
            "LoginActivity", "RegisterActivity", "RegisterAgreeMentActivity", "FindPasswordActivity",
            "GesturePasswordCheckActivity", "ChooseCityActivity02", "ChooseHospitalActivity",
            "UpdateGuideActivity"));

    /**
     * 旧版本记住密码时使用的密钥
     */
    private static final String DEFAULT_KEY = "cdxt";

    // ---------------------------------------------------------------- 网络请求参数

    /**
     * 每个请求都带的公共参数：sys_type、app_version，已登录时还有identy_id（调用方可覆盖）
     */
    public static JsonObject getHttpDefaultJsonParam(Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("sys_type", "android");
        json.addProperty("app_version", getVersionName(context));
        String identyId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("identyId", null);
        // identy_id is added only when the stored value is non-empty, so logged-out requests lack
        // the key; app_version becomes an empty string if the package lookup fails.
        if (!TextUtils.isEmpty(identyId)) {
            json.addProperty("identy_id", identyId);
        }
        return json;
    }

    /**
     * 公共参数加上给定的键值对
     */
    @SafeVarargs
    public static JsonObject getHttpJsonParam(Context context, Pair<String, ?>... pairs) {
        JsonObject json = getHttpDefaultJsonParam(context);
        Gson gson = new Gson();
        for (Pair<String, ?> pair : pairs) {
            // Pairs are added after the defaults, and JsonObject.add replaces a member of the same
            // name, so a pair keyed sys_type wins; Gson turns each value into a JSON tree, and a
            // null value becomes JSON null.
            json.add(pair.first, gson.toJsonTree(pair.second));
        }
        return json;
    }

    // ---------------------------------------------------------------- 流

    /**
     * 按UTF-8读出整个流并关闭它；流为null时返回null
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        // A null stream returns before the try, so there is nothing to close; otherwise the stream
        // is closed even when reading or decoding throws.
        if (inputStream == null) return null;
        try {
            return new String(readAll(inputStream), "UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * 把流读入内存，返回支持mark/reset的流
     */
    public static InputStream getByteArrayInputStream(InputStream inputStream) throws IOException {
        try {
            // The whole stream is buffered in memory and the source is closed here, so the caller
            // must not read it afterwards.
            return new ByteArrayInputStream(readAll(inputStream));
        } finally {
            inputStream.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies at most 4096 bytes per read until read reports -1 at end of stream; closing is
        // left to each caller's finally.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- 界面

    /**
     * 加载中对话框，title为null时显示"加载中..."
     */
    public static SweetAlertDialog getLoadDialog(Context context, String title) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText(title == null ? "加载中..." : title);
        // Not cancelable, so neither back nor an outside tap closes it; the caller must dismiss it
        // when the work ends.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 选中的RadioButton的文字，未选中时返回null
     */
    public static String getRadioGroupValue(RadioGroup radioGroup) {
        int id = radioGroup.getCheckedRadioButtonId();
        // -1 is what RadioGroup reports when nothing is checked; the lookup below can still come
        // back empty, which also yields null.
        if (id == -1) return null;
        RadioButton button = (RadioButton) radioGroup.findViewById(id);
        return button == null ? null : button.getText().toString();
    }

    /**
     * 设置当前窗口亮度（0-255），-1 表示跟随系统
     */
    public static void changeAppBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // Maps 0-255 onto the window's 0-1 scale with a floor of 1, e.g. 128 gives about 0.502
            // and 0 becomes 1/255 rather than zero.
            lp.screenBrightness = Math.max(brightness, 1) / 255f;
        }
        // The edited attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 系统亮度（0-255）
     */
    public static int getSystemBrightness(Context context) {
        // 255, full brightness, is returned when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * 复制文字到剪贴板
     */
    public static boolean copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service or null text returns false without touching the clipboard.
        if (clipboard == null || text == null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /**
     * 非WiFi网络时提示，继续则执行onContinue，否则执行onCancel
     */
    public static void promptWifiNetwordIsNotAvailable(Context context, final Runnable onContinue, final Runnable onCancel) {
        // The dialog closes only through one of its two buttons; each button dismisses it before
        // running its callback, and a null callback is skipped.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("当前不是WiFi网络，继续加载将消耗手机流量，是否继续？")
                .setCancelable(false)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onContinue != null) onContinue.run();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onCancel != null) onCancel.run();
                    }
                })
                .show();
    }

    // ---------------------------------------------------------------- 登录与应用状态

    /**
     * 是否已登录：has_login 为 true 且有 identyId
     */
    public static boolean isLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both must hold: a has_login flag without an identyId, or an identyId without the flag,
        // counts as logged out.
        return prefs.getBoolean("has_login", false) && !TextUtils.isEmpty(prefs.getString("identyId", null));
    }

    /**
     * 该页面是否不检查登录超时
     */
    public static boolean isNotCheckClass(Class<?> cls) {
        // Only the simple class name is compared, so a class with one of these names in any
        // package is exempt; null is not.
        return cls != null && NOT_CHECK_CLASSES.contains(cls.getSimpleName());
    }

    /**
     * 聊天使用的用户id（登录时保存的user_id）
     */
    public static String getChatUserId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("user_id", null);
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, "");
    }

    public static String getVersionName(Context context, String defaultValue) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing package and a null versionName both fall back to defaultValue; the
            // one-argument form uses an empty string.
            return name == null ? defaultValue : name;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isApkInDebug(Context context) {
        // Tests the debuggable flag of the installed application info, so it reflects how the
        // package was built.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 应用是否不在前台
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // A missing ActivityManager or process list counts as background.
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The app counts as in front only if some process at foreground importance lists this
            // package; any lower importance, such as visible, counts as background.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null
                    && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- 网络状态

    /**
     * 当前网络：0 无网络，1 WiFi，2 移动网络，3 其他
     */
    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Checked in order: no active or unconnected network gives 0, then WiFi 1, mobile 2, and
        // any other connected type 3.
        if (info == null || !info.isConnected()) return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return 1;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
        return 3;
    }

    /**
     * 当前是否连接着给定类型（ConnectivityManager.TYPE_*）的网络
     */
    public static boolean isConnected(Context context, int type) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is compared, so a type that is connected but not active reports
        // false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 本机第一个非回环IPv4地址
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A four-byte address is IPv4 (IPv6 has 16), so IPv6 is skipped; interface
                    // order decides which of several IPv4 addresses comes back.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is printed and ends in null, the same as
            // finding no address.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GET请求，返回响应内容，失败返回null（需在工作线程调用）
     */
    public static byte[] httpGet(String url) {
        return http(url, null);
    }

    /**
     * POST请求（UTF-8文本），返回响应内容，失败返回null（需在工作线程调用）
     */
    public static byte[] httpPost(String url, String entity) {
        // A null entity becomes an empty body so the request still goes out as POST; http treats
        // only a null body as GET.
        return http(url, entity == null ? "" : entity);
    }

    private static byte[] http(String url, String postBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 20 seconds, which surfaces as an
            // IOException and a null result.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            // Only 200 counts as success; any other status, including other 2xx codes, returns
            // null like a network error, and the finally still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- 日期

    /**
     * 按格式解析日期，为空或格式不符时返回null
     */
    public static Date stringToDate(String format, String text) {
        if (TextUtils.isEmpty(text)) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        // With leniency off, an out-of-range month or day fails to parse instead of rolling over,
        // and the parse exception becomes null.
        sdf.setLenient(false);
        try {
            return sdf.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @param month 从0开始的月份（与DatePicker一致）
     */
    public static String formatDate(String format, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time of day and milliseconds, so the formatted value carries
        // midnight of that day.
        calendar.clear();
        calendar.set(year, month, day);
        return formatDate(format, calendar.getTime());
    }

    public static String formatDate(String format, Date date) {
        // A fresh SimpleDateFormat per call, since instances are not thread-safe; a null date
        // gives null.
        return date == null ? null : new SimpleDateFormat(format, Locale.CHINA).format(date);
    }

    public static String formatNow(String format) {
        return formatDate(format, new Date());
    }

    // ---------------------------------------------------------------- 数字

    /**
     * 保留scale位小数（四舍五入），如 formatNumber(12.5, 2) = "12.50"
     */
    public static String formatNumber(double value, int scale) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds half
        // up to 2.68 instead of drifting to 2.67 from its binary value.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 最多保留scale位小数并去掉末尾的0，如 formatDouble(12.50, 2) = "12.5"
     */
    public static String formatDouble(double value, int scale) {
        BigDecimal result = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale, e.g. 100.00 becomes 1E+2 with scale -2,
        // and resetting scale 0 turns it back into 100.
        return result.scale() < 0 ? result.setScale(0).toPlainString() : result.toPlainString();
    }

    /**
     * 去掉小数末尾的0和小数点，如 "12.50" → "12.5"，"3.0" → "3"
     */
    public static String subZeroAndDot(String s) {
        if (s != null && s.indexOf('.') > 0) {
            // Only text with a dot after its first character is touched: "10.00" loses its zeros
            // to "10." and then the dot, while "100" has no dot and keeps its zeros.
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }

    public static Double parseDouble(String s) {
        if (TextUtils.isEmpty(s)) return null;
        try {
            // Surrounding whitespace is trimmed; empty, null or unparsable text gives null.
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 数字或数字文本转为Integer，不能转换时返回null
     */
    public static Integer parseInt(Object value) {
        if (value == null) return null;
        // Numbers are truncated by intValue, e.g. 3.9 gives 3, while text must be a whole integer
        // after trimming, so "3.9" gives null.
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 两个金额是否相等（都为null也算相等）
     */
    public static boolean equals(Double a, Double b) {
        // Both null is equal and exactly one null is not; otherwise values within 0.000001 of each
        // other count as equal.
        if (a == null || b == null) return a == b;
        return Math.abs(a - b) < 0.000001;
    }

    public static boolean isNumeric(String s) {
        // Requires one or more digits 0-9; empty text, signs and decimal points fail.
        return s != null && s.matches("\\d+");
    }

    // ---------------------------------------------------------------- 字符串与摘要

    /**
     * 32位小写MD5
     */
    public static String MD5(String text) {
        if (text == null) return null;
        try {
            // Hashes the UTF-8 bytes; null text gives null.
            return getMessageDigest(text.getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 字节数组的MD5（小写十六进制）
     */
    public static String getMessageDigest(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from printing as long hex, and %02x keeps
                // leading zeros, so the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 用旧版本的默认密钥解密
     */
    public static String decrypt(String text) {
        return Encryptor.decrypt(text, DEFAULT_KEY);
    }

    /**
     * 保留前keep个字符，其余用*代替，如 hideString("张三丰", 1) = "张**"
     */
    public static String hideString(String s, int keep) {
        // Text no longer than keep comes back unchanged; otherwise the length is kept and each
        // character from keep on becomes one asterisk.
        if (s == null || s.length() <= keep) return s;
        StringBuilder sb = new StringBuilder(s.substring(0, keep));
        for (int i = keep; i < s.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    public static boolean isPdfUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String path = url;
        // The query is cut before the fragment, then the case is lowered, e.g. "a/b.PDF?x=1#p"
        // becomes "a/b.pdf" and matches.
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0) path = path.substring(0, end);
        return path.toLowerCase(Locale.US).endsWith(".pdf");
    }

    /**
     * 手势密码：按顺序连接各点对应的字符后取MD5；没有点时返回null
     */
    public static String getGesturePassword(List<Object> points) {
        if (points == null || points.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Object point : points) {
            // Each point is appended through its toString with no separator, so points 1, 5, 9
            // hash the text "159".
            sb.append(point);
        }
        return MD5(sb.toString());
    }

    /**
     * 泛型安全的按下标取元素，越界或列表为null时返回null
     */
    public static <T> T getItemFromList(List<T> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    // ---------------------------------------------------------------- 证件号

    /**
     * 香港身份证，如 A123456(3)，校验末位
     */
    public static boolean checkHongKongIDCard(String id) {
        if (id == null) return false;
        // Brackets and surrounding spaces are dropped and letters uppercased, so "a123456(3)" and
        // "A1234563" are checked alike.
        String s = id.trim().toUpperCase(Locale.US).replace("(", "").replace(")", "");
        if (!s.matches("[A-Z]{1,2}[0-9]{6}[0-9A]")) return false;
        // Single-letter IDs are padded with a leading space to eight characters, and the loop
        // values that space at 36.
        String body = s.length() == 8 ? " " + s.substring(0, 7) : s.substring(0, 8);
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            char c = body.charAt(i);
            int v = c == ' ' ? 36 : Character.isLetter(c) ? c - 'A' + 10 : c - '0';
            // Weights run from 9 down to 2; for A123456(3) the body " A123456" sums
            // 324+80+7+12+15+16+15+12 = 481, and 481 % 11 = 8.
            sum += v * (9 - i);
        }
        int check = 11 - sum % 11;
        // 11 - 8 = 3 expects the digit 3; a remainder of 0 gives 11, mapped to '0', and a
        // remainder of 1 gives 10, mapped to 'A'.
        char expected = check == 11 ? '0' : check == 10 ? 'A' : (char) ('0' + check);
        return s.charAt(s.length() - 1) == expected;
    }

    /**
     * 临时账号（无身份证注册时后台分配）："LS" 加16位数字
     */
    public static boolean checkTempCard(String id) {
        // Trimmed and case-insensitive, so "ls" followed by 16 digits also passes.
        return id != null && id.trim().matches("(?i)LS\\d{16}");
    }

    /**
     * 从15位或18位身份证号取出生日期
     */
    public static Date getBirthdayFromIdCard(String id) {
        if (id == null) return null;
        id = id.trim();
        // In 18 characters, positions 6 to 13 hold yyyyMMdd; 15 characters hold only yyMMdd at 6
        // to 11, read as 19xx. Any other length, or a date failing strict parsing, gives null.
        if (id.length() == 18) return stringToDate("yyyyMMdd", id.substring(6, 14));
        if (id.length() == 15) return stringToDate("yyyyMMdd", "19" + id.substring(6, 12));
        return null;
    }

    /**
     * 从身份证号取性别：1 男，2 女，0 未知
     */
    public static int getSexCodeFromIdCard(String id) {
        if (id == null) return 0;
        id = id.trim();
        char c;
        // The sex digit is the 17th of 18 characters or the last of 15; odd gives 1 and even 2,
        // and a non-digit or other length gives 0.
        if (id.length() == 18) c = id.charAt(16);
        else if (id.length() == 15) c = id.charAt(14);
        else return 0;
        if (!Character.isDigit(c)) return 0;
        return (c - '0') % 2 == 1 ? 1 : 2;
    }

    // ---------------------------------------------------------------- 图片

    /**
     * 生成CODE_128条形码
     */
    public static Bitmap createBarcode(String content, int width, int height, int margin) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, hints);
        // The bitmap takes the matrix's own size rather than the requested width and height.
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and the rest opaque white, stored row by row at
                // y * w + x.
                pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 读取assets中的图片，失败返回null
     */
    public static Bitmap getAssetsBitmap(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // decodeStream returns null for data it cannot decode, so null covers both a missing
            // asset and an unreadable image; the finally closes the stream either way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 从NV21图像(width x height)中裁出cropWidth x cropHeight，左上角为(left, top)（取偶数）
     */
    public static byte[] cropYUVData(byte[] data, int width, int height, int cropWidth, int cropHeight, int left, int top) {
        // Clearing the low bit rounds the origin down to even, e.g. left 5 becomes 4, because each
        // VU pair covers a 2x2 block of luma pixels.
        left &= ~1;
        top &= ~1;
        // NV21 is a full luma plane followed by an interleaved VU plane of half as many rows,
        // hence 3/2 bytes per pixel; cropWidth and cropHeight need to be even for the halves to
        // line up.
        byte[] out = new byte[cropWidth * cropHeight * 3 / 2];
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(data, (top + row) * width + left, out, row * cropWidth, cropWidth);
        }
        int srcUV = width * height, dstUV = cropWidth * cropHeight;
        for (int row = 0; row < cropHeight / 2; row++) {
            // Each VU row is width bytes long and serves two luma rows, so the source row is top/2
            // + row; the even left keeps V before U.
            System.arraycopy(data, srcUV + (top / 2 + row) * width + left, out, dstUV + row * cropWidth, cropWidth);
        }
        return out;
    }

    /**
     * 顺时针旋转NV21图像，90/270度时结果的宽高互换
     */
    public static byte[] rotationNV21Data(byte[] data, int width, int height, ScreenRotationDegree degree) {
        // No rotation returns the input array itself, not a copy.
        if (degree == null || degree == ScreenRotationDegree.D_0) return data;
        byte[] out = new byte[data.length];
        int ySize = width * height;
        boolean swap = degree != ScreenRotationDegree.D_180;
        // 90 and 270 swap width and height, so each output row is as long as the input is tall.
        int outWidth = swap ? height : width;
        // Y 平面
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[target(x, y, width, height, degree, outWidth)] = data[y * width + x];
            }
        }
        // VU 交错平面，以像素对为单位旋转
        int uvWidth = width / 2, uvHeight = height / 2, outUVWidth = outWidth / 2;
        for (int y = 0; y < uvHeight; y++) {
            for (int x = 0; x < uvWidth; x++) {
                // Chroma is rotated on the half-size grid with each VU pair moved as one unit,
                // keeping V before U; the index is doubled because each pair is two bytes.
                int t = ySize + target(x, y, uvWidth, uvHeight, degree, outUVWidth) * 2;
                int s = ySize + (y * uvWidth + x) * 2;
                out[t] = data[s];
                out[t + 1] = data[s + 1];
            }
        }
        return out;
    }

    private static int target(int x, int y, int width, int height, ScreenRotationDegree degree, int outWidth) {
        switch (degree) {
            case D_90:
                // Clockwise 90: source column x becomes output row x and source row y becomes
                // column height-1-y, e.g. width 4, height 2 puts pixel (0,0) at 0*2+1 = 1, the
                // top-right of the 2-wide output.
                return x * outWidth + (height - 1 - y);
            case D_180:
                return (height - 1 - y) * outWidth + (width - 1 - x);
            default: // D_270
                // Every value other than 90 and 180 is handled as 270: source column x becomes
                // output row width-1-x.
                return (width - 1 - x) * outWidth + y;
        }
    }

    // ---------------------------------------------------------------- 文件

    /**
     * 删除文件，或递归删除目录及其中的文件
     */
    public static void deleteFilesByDirectory(File file) {
        if (file == null || !file.exists()) return;
        // listFiles is null for a plain file, so files go straight to deletion; directories are
        // emptied first because delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFilesByDirectory(child);
            }
        }
        // The result of delete is ignored, so a failure leaves the entry in place without any
        // signal.
        file.delete();
    }
}
