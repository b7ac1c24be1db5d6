/*
 * Counts the screens that use the health-card service through one process-wide instance, and when
 * the last of them releases it cancels every Ion request tagged with GROUP. Each init must be
 * paired with a release: an extra release at zero is ignored, and a missing one means the cancel
 * never runs.
 */
package com.valdavel.doctorQH.util;

import android.content.Context;

import com.koushikdutta.ion.Ion;

/**
 * 健康卡WebService请求的生命周期：使用健康卡服务的页面在创建时init、销毁时release，
 * 最后一个使用者release时取消所有未完成的健康卡请求
 */
public class HealthCardRequest {
    private static HealthCardRequest instance;

    /**
     * 健康卡请求的Ion分组
     */
    static final Object GROUP = new Object();

    private final Context context;
    private int users;

    private HealthCardRequest(Context context) {
        // Holding the application context lets the singleton outlive the screen that created it.
        this.context = context.getApplicationContext();
    }

    public static synchronized HealthCardRequest getInstance(Context context) {
        if (instance == null) {
            instance = new HealthCardRequest(context);
        }
        return instance;
    }

    public synchronized void init() {
        users++;
    }

    public synchronized void release() {
        if (users > 0 && --users == 0) {
            Ion.getDefault(context).cancelAll(GROUP);
        }
    }
}
