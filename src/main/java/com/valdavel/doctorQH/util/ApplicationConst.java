/*
 * Holds app-wide constants: a payment app id, the image save directory, the characters for the
 * nine gesture points, and the server endpoints. Every field is public static and not final, so
 * any code can reassign it at runtime, and the image path is computed once from the external
 * storage directory when the class loads.
 */
package com.valdavel.doctorQH.util;

import android.os.Environment;

/**
 * 应用常量
 */
public class ApplicationConst {

    /**
     * 微信支付的AppId，支付前由服务端返回的pay_infos.appId覆盖
     */
    public static String APP_ID = "wx0123456789abcdef";

    /**
     * 图片保存目录（以"/"结尾）
     */
    public static String SAVE_IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/valdavel/doctor/images/";

    /**
     * 手势密码九个点依次对应的字符
     */
    public static String[] GESTURE_PASSWORD_BOOK = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * 远程会诊服务
     */
    public static String _HTTP_URL = "http://app.example:8088/rmc/mobile/web";

    /**
     * 网上问诊服务（bs_code接口）
     */
    public static String WZ_URL = "http://app.example:8088/rmc/mobile/web";
    /**
     * Each consultation endpoint below is a full address of its own, not a path joined onto
     * WZ_URL, so moving the server means changing each one.
     */
    public static String WZ_SERVICE_TIME = "http://app.example:8088/rmc/wz/serviceTime";
    public static String WZ_TOPIC = "http://app.example:8088/rmc/wz/topic";
    public static String WZ_WZZX = "http://app.example:8088/rmc/wz/wzzx";
    public static String WZ_KSTW = "http://app.example:8088/rmc/wz/kstw";
    public static String WZ_SEND = "http://app.example:8088/rmc/wz/send";
    public static String WZ_UPLOAD_FILE = "http://app.example:8088/rmc/wz/uploadFile";

    /**
     * 微信access_token获取地址（测试页使用）
     */
    public static String APP_TOKEN_URL = "http://pay.example:8088/rmc/wx/token";
}
