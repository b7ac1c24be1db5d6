/*
 * Callback for a confirm click and a cancel click, each receiving a T.
 */
package com.valdavel.doctorQH.util;

public interface CustomButtonListener<T> {

	public abstract void onButtonClickListner(T obj);
	public abstract void onCancelClickListner(T obj);
}
