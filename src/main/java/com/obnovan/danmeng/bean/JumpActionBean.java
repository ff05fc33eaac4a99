/*
 * Holds the splash-screen jump settings as plain strings: the image to show, what a tap opens, and
 * flags for its kind and visibility. Each is filled through the no-argument constructor and
 * setters.
 */
package com.obnovan.danmeng.bean;

/**
 * 启动页的跳转动作
 */
public class JumpActionBean {

	private String previewUrl; // 启动图地址
	/**
	 * Its meaning depends on type: read it as a web address when type is "0" and as a user id when
	 * type is "1".
	 */
	private String actionUrl; // 点击后打开的网页地址或用户id
	/**
	 * Held as text, so checks compare it with "0" or "1" via equals; it stays null when unset.
	 */
	private String type; // "0" 网页，"1" 用户主页
	private String status; // "1" 为显示启动图

	public JumpActionBean() {
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
