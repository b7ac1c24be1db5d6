/*
 * Single-method listener that receives one untyped message object.
 */
package com.valdavel.doctorQH.model;

public interface CallBack {
    public void callback(Object msg);
}
