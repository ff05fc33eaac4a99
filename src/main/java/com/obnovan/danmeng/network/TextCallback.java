package com.obnovan.danmeng.network;

/**
 * 内容为文本的网络请求回调
 */
public interface TextCallback {

	/**
	 * 网络操作成功
	 * @param response 文本内容
	 */
	void onSuccess(String response);
	
	/**
	 * 网络操作失败
	 * @param code 错误码
	 * @param message 错误信息
	 */
	void onError(int code,String message);
}
