/*
 * Generic reply envelope with a message, a result code, paging counters and either one data item
 * or a list of self-validating items.
 */
package com.valdavel.doctorQH.model;

import java.util.ArrayList;

/**
 * 请求结果类
 * @param <T> 具有数据验证功能的自定义数据类型。
 */
public class HttpRequestResult<T extends HttpRequestResult.DataCheck> {
	
	/**
	 * 数据验证
	 */
	public interface DataCheck {		
		boolean checkValidity();
	}

	public String message;
	
	/**
	 * 支持静态声明数据
	 */
	public T data;
	
	/**
	 * 支持动态声明数据
	 */
	public ArrayList<T> data_list;
	
	public int result;
	public int c_page;
	public int total_pages;
	
	/**  
	 * 是否有效
	 * @return true有效 or false无效  
	 */
	public boolean checkValidity() {
		// A non-null data decides the answer alone, and data_list is then not looked at.
		if (data != null)
			return data.checkValidity();
		
		if (data_list != null) {
			for (T object : data_list) {
				if (!object.checkValidity())
					return false;
			}
		}
		return true;
	}
}
