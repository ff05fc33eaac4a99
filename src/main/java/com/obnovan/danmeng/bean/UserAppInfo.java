/*
 * Carries the result of a version check: the newest version number, its release notes and where to
 * download the package.
 */
package com.obnovan.danmeng.bean;

/**
 * 版本检测结果
 */
public class UserAppInfo {

	/**
	 * Held as an int, so comparing it with an installed version is a numeric comparison; it reads
	 * 0 when unset.
	 */
	private int versionCode; // 最新版本号
	private String content; // 更新说明
	private String downAppUrl; // apk下载地址

	public UserAppInfo() {
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDownAppUrl() {
		return downAppUrl;
	}

	public void setDownAppUrl(String downAppUrl) {
		this.downAppUrl = downAppUrl;
	}
}
