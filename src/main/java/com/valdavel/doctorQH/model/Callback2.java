/*
 * Listener taking typed data on success, or an untyped message through error.
 */
package com.valdavel.doctorQH.model;

public interface Callback2<T> {
    public void callback(T data);

    public void error(Object msg);


}
