/*
 * Holds one live preview a streamer posted: ids, title, background, summary, start time, review
 * state, subscriber count and whether the current user subscribed. Every field has accessors
 * except subscribe, which is a public field read and written directly.
 */
package com.obnovan.danmeng.bean;

/**
 * 预告：主播发布的直播预告
 */
public class UserFwContent {

	private String userId; // 发布者id
	private String contentId; // 预告id
	private String title; // 标题
	private String contentBG; // 背景图地址
	private String summary; // 简介
	/**
	 * Milliseconds need a long: any epoch time in ms beyond about 25 days already exceeds int's
	 * 2,147,483,647.
	 */
	private long startTime; // 开播时间，毫秒
	/**
	 * Its codes are not defined in this class; it reads 0 when unset.
	 */
	private int verifyState; // 审核状态
	/**
	 * A plain int with no link to subscribe; changing one does not update the other.
	 */
	private int subscribeNum; // 订阅人数
	/**
	 * 当前用户是否已订阅
	 */
	public boolean subscribe;

	public UserFwContent() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContentBG() {
		return contentBG;
	}

	public void setContentBG(String contentBG) {
		this.contentBG = contentBG;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getVerifyState() {
		return verifyState;
	}

	public void setVerifyState(int verifyState) {
		this.verifyState = verifyState;
	}

	public int getSubscribeNum() {
		return subscribeNum;
	}

	public void setSubscribeNum(int subscribeNum) {
		this.subscribeNum = subscribeNum;
	}
}
