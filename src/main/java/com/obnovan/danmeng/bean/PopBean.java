/*
 * Pairs a background song's display name with the address it plays from; both start null until
 * set.
 */
package com.obnovan.danmeng.bean;

/**
 * 直播背景音乐
 */
public class PopBean {

	private String voiceName; // 歌名
	private String songUrl; // 歌曲地址

	public PopBean() {
	}

	public String getVoiceName() {
		return voiceName;
	}

	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	public String getSongUrl() {
		return songUrl;
	}

	public void setSongUrl(String songUrl) {
		this.songUrl = songUrl;
	}
}
