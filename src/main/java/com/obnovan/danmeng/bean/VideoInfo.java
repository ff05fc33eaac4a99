/*
 * Holds one live or recorded video: the streamer and video ids, title, pull-stream, ad, snapshot
 * and cover addresses, the push-stream object as raw JSON text, the start time and the visit
 * count. Every field has a plain getter and setter with no checks or derived values. Strings start
 * null and numbers 0, so readers should expect unset values from any source that omits them.
 */
package com.obnovan.danmeng.bean;

/**
 * 一场直播/视频的信息（开播结果、直播大厅行的共同部分）
 */
public class VideoInfo {

	private String userId; // 主播id
	private String videoId; // 视频id
	private String videoCnname; // 直播标题
	private String originUrl; // 直播拉流地址
	/**
	 * Text, not a flag, so it must be compared with "1" via equals rather than ==. It stays null
	 * when the source omits it.
	 */
	private String liveOrRecording; // "1" 为回放
	private String adBG; // 广告背景图
	private String adRelationUrl; // 广告点击地址
	private String snapShotTargetUrl; // 截图地址
	private String surfacePlot; // 封面地址
	/**
	 * Kept as unparsed JSON text; this class never parses it, so each reader must.
	 */
	private String streamObject; // 推流对象的json文本
	/**
	 * Milliseconds need a long: any epoch time in ms past about 25 days exceeds int's
	 * 2,147,483,647.
	 */
	private long liveBeginTime; // 开播时间，毫秒
	/**
	 * An int that defaults to 0 when unset.
	 */
	private int enterManTime; // 进入人次

	public VideoInfo() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoCnname() {
		return videoCnname;
	}

	public void setVideoCnname(String videoCnname) {
		this.videoCnname = videoCnname;
	}

	public String getOriginUrl() {
		return originUrl;
	}

	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}

	public String getLiveOrRecording() {
		return liveOrRecording;
	}

	public void setLiveOrRecording(String liveOrRecording) {
		this.liveOrRecording = liveOrRecording;
	}

	public String getAdBG() {
		return adBG;
	}

	public void setAdBG(String adBG) {
		this.adBG = adBG;
	}

	public String getAdRelationUrl() {
		return adRelationUrl;
	}

	public void setAdRelationUrl(String adRelationUrl) {
		this.adRelationUrl = adRelationUrl;
	}

	public String getSnapShotTargetUrl() {
		return snapShotTargetUrl;
	}

	public void setSnapShotTargetUrl(String snapShotTargetUrl) {
		this.snapShotTargetUrl = snapShotTargetUrl;
	}

	public String getSurfacePlot() {
		return surfacePlot;
	}

	public void setSurfacePlot(String surfacePlot) {
		this.surfacePlot = surfacePlot;
	}

	public String getStreamObject() {
		return streamObject;
	}

	public void setStreamObject(String streamObject) {
		this.streamObject = streamObject;
	}

	public long getLiveBeginTime() {
		return liveBeginTime;
	}

	public void setLiveBeginTime(long liveBeginTime) {
		this.liveBeginTime = liveBeginTime;
	}

	public int getEnterManTime() {
		return enterManTime;
	}

	public void setEnterManTime(int enterManTime) {
		this.enterManTime = enterManTime;
	}
}
