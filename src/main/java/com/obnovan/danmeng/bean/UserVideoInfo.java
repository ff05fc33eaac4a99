/*
 * Extends the LiveHallListVo entry with a replay's summary, start time and length.
 */
package com.obnovan.danmeng.bean;

/**
 * 个人页的直播记录（回放）
 */
public class UserVideoInfo extends LiveHallListVo {

	private String summary; // 简介
	private long createDate; // 直播时间，毫秒
	/**
	 * Held in seconds as an int, unlike createDate in milliseconds; for example, a 90-minute
	 * replay is 5400.
	 */
	private int timeSize; // 时长，秒

	public UserVideoInfo() {
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public int getTimeSize() {
		return timeSize;
	}

	public void setTimeSize(int timeSize) {
		this.timeSize = timeSize;
	}
}
