/*
 * Has no setters, so code and msg change only by reflective filling; otherwise they stay 0 and
 * null.
 */
package com.obnovan.danmeng.bean;

/**
 * 实名认证的结果，由 Gson 按字段名从服务器返回的内容解析
 */
public class VerifyUserInfo {

	private int code; // 200 为认证通过
	private String msg; // 说明

	public VerifyUserInfo() {
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
