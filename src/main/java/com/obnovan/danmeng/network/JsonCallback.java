package com.obnovan.danmeng.network;

import org.json.JSONException;

/**
 * @param <T> 解析后的数据类型
 */
public interface JsonCallback<T>
{

	/**
	 * 将返回的字符串解析成指定类型的实体数据
	 * 
	 * @param response 返回的字符串
	 * @return 解析结果
	 */
	T parseResponse(String response) throws JSONException;

	/**
	 * 处理解析后的结果
	 * 
	 * @param result 解析结果
	 */
	void onSuccess(T result);


	/**
	 * 处理失败的回调方法
	 * @param code 错误码
	 * @param message 错误信息
     */
	void onError(int code, String message);
}
