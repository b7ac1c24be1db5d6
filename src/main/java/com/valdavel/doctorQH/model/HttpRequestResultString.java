/*
 * Result type whose data items are CheckedString, whose check returns false unconditionally.
 */
package com.valdavel.doctorQH.model;

/**
 * 返回结果为字符的类
 */
public class HttpRequestResultString 
		extends HttpRequestResult<HttpRequestResultString.CheckedString> {

	public static class CheckedString implements HttpRequestResult.DataCheck {

		@Override
		public boolean checkValidity() {
			return false;
		}
	}
}
