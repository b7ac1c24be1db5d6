/*
 * Writes error-level logs only while the static LOG switch is on, and prints a null message as the
 * text null.
 */
package com.valdavel.doctorQH.util;

import android.util.Log;

/**
 * 日志工具，LOG为false时不输出（DoctorApplication按是否为debug包设置）
 */
public class LogUtil {
    public static boolean LOG = false;

    public static void e(String tag, String msg) {
        if (LOG) {
            Log.e(tag, msg == null ? "null" : msg);
        }
    }
}
