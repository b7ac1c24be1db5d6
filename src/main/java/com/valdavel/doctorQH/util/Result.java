/*
 * Generic backend reply: a numeric result code, a message, and data kept as a raw string.
 */
package com.valdavel.doctorQH.util;

/**
 * 返回结果
 */
public class Result{
    public int result;
    public String message;
    public String data;
}
