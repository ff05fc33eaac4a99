/*
 * Mutable holder for one announcement: picture and action URLs, channel id, integer level, date
 * and title. It has a getter and a setter per field and a toString that prints every field.
 */
package com.obnovan.danmeng.bean;

import java.util.Date;

public class Announce {
	private String announcePicUrl ;
	private String actionUrl;
	private String channelId;
	private int  announceLevel; //公告栏 类型标识 
	/**
	 * The getter and setter pass the same Date object, so changing a returned Date changes this
	 * announcement.
	 */
	private Date annnounceDate;
	private String title;
	
	public String getAnnouncePicUrl() {
		return announcePicUrl;
	}
	public void setAnnouncePicUrl(String announcePicUrl) {
		this.announcePicUrl = announcePicUrl;
	}
	public String getActionUrl() {
		return actionUrl;
	}
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public int getAnnounceLevel() {
		return announceLevel;
	}
	public void setAnnounceLevel(int announceLevel) {
		this.announceLevel = announceLevel;
	}
	public Date getAnnnounceDate() {
		return annnounceDate;
	}
	public void setAnnnounceDate(Date annnounceDate) {
		this.annnounceDate = annnounceDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * String fields print quoted and the level and date print unquoted; unset fields print as
	 * null.
	 */
	@Override
	public String toString() {
		return "Announce{" +
				"announcePicUrl='" + announcePicUrl + '\'' +
				", actionUrl='" + actionUrl + '\'' +
				", channelId='" + channelId + '\'' +
				", announceLevel=" + announceLevel +
				", annnounceDate=" + annnounceDate +
				", title='" + title + '\'' +
				'}';
	}
}
