/*
 * Plain holder for the server time reply; it has no logic.
 */
package com.valdavel.doctorQH.model.wz;

/**
 * 服务器时间查询结果，result为1时serviceTime为服务器时间（毫秒）
 */
public class ServiceTimeResult {
    public int result;
    public long serviceTime;
    public String msg;
}
