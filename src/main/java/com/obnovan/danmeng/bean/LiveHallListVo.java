/*
 * Carries one live-hall entry: the user's profile, follow state and counters plus an HLS playback
 * address, on top of the VideoInfo fields. writeToParcel and the Parcel constructor move the
 * fourteen fields declared here in one shared order, and CREATOR lets Android rebuild instances
 * from a Parcel. Java serialization goes through Serializable with a fixed serialVersionUID.
 */
package com.obnovan.danmeng.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LiveHallListVo extends VideoInfo implements Parcelable, Serializable{

	/**
	 * Changing this value makes streams written before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 9083111785963036899L;
	private String nickName;
	private int userLevel;
	private int sex;
	private String gpsAddress;
	private String iconUrl; // 用户头像
	/**
	 * isAttention and attention are separate flags with separate accessors
	 * (isAttention/setIsAttention and getAttention/setAttention); the adapter passes only
	 * getAttention.
	 */
	private boolean isAttention;// 是否关注
	private boolean attention;// 是否关注
	private String noticeWord;// 公告信息
	private int focusNum;// 关注
	private int sendDiamondsNum;// 送钻
	private int totalShowBinNum;// 送秀币
	private int fansNum;
	private int currentUserNum;
	/**
	 * The setter assigns without "this." because its parameter name differs from the field in
	 * letter case.
	 */
	private String HLSPlaybackURLs; //回放地址
	
	public String getGpsAddress() {
		return gpsAddress;
	}

	public void setGpsAddress(String gpsAddress) {
		this.gpsAddress = gpsAddress;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}
	
	public int getSendDiamondsNum() {
		return sendDiamondsNum;
	}
	
	public void setSendDiamondsNum(int sendDiamondsNum) {
		this.sendDiamondsNum = sendDiamondsNum;
	}
	
	public int getTotalShowBinNum() {
		return totalShowBinNum;
	}
	
	public void setTotalShowBinNum(int totalShowBinNum) {
		this.totalShowBinNum = totalShowBinNum;
	}
	
	public boolean getAttention() {
		return attention;
	}
	
	public void setAttention(boolean attention) {
		this.attention = attention;
	}

	public int getCurrentUserNum() {
		return currentUserNum;
	}

	public void setCurrentUserNum(int currentUserNum) {
		this.currentUserNum = currentUserNum;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isAttention() {
		return isAttention;
	}

	public void setIsAttention(boolean isAttention) {
		this.isAttention = isAttention;
	}

	public String getHLSPlaybackURLs() {
		return HLSPlaybackURLs;
	}

	public void setHLSPlaybackURLs(String hLSPlaybackURLs) {
		HLSPlaybackURLs = hLSPlaybackURLs;
	}

	public String getNoticeWord() {
		return noticeWord;
	}

	public void setNoticeWord(String noticeWord) {
		this.noticeWord = noticeWord;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Callers always get a non-null address, either the stored one or a fixed default; the raw
	 * field, which may be null, is what gets parceled.
	 */
	public String getIconUrl() {
		return iconUrl==null?"http://avatar.example/default/180/0/1":iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getFocusNum() {
		return focusNum;
	}

	public void setFocusNum(int focusNum) {
		this.focusNum = focusNum;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	@Override
	public int describeContents() {
		// Zero means the parceled contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.nickName);
		dest.writeInt(this.userLevel);
		dest.writeInt(this.sex);
		dest.writeString(this.gpsAddress);
		dest.writeString(this.iconUrl);
		// Each boolean takes one byte, 1 for true and 0 for false.
		dest.writeByte(this.isAttention ? (byte) 1 : (byte) 0);
		dest.writeByte(this.attention ? (byte) 1 : (byte) 0);
		dest.writeString(this.noticeWord);
		dest.writeInt(this.focusNum);
		dest.writeInt(this.sendDiamondsNum);
		dest.writeInt(this.totalShowBinNum);
		dest.writeInt(this.fansNum);
		dest.writeInt(this.currentUserNum);
		dest.writeString(this.HLSPlaybackURLs);
	}

	public LiveHallListVo() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them; any nonzero byte becomes true.
	 */
	protected LiveHallListVo(Parcel in) {
		this.nickName = in.readString();
		this.userLevel = in.readInt();
		this.sex = in.readInt();
		this.gpsAddress = in.readString();
		this.iconUrl = in.readString();
		this.isAttention = in.readByte() != 0;
		this.attention = in.readByte() != 0;
		this.noticeWord = in.readString();
		this.focusNum = in.readInt();
		this.sendDiamondsNum = in.readInt();
		this.totalShowBinNum = in.readInt();
		this.fansNum = in.readInt();
		this.currentUserNum = in.readInt();
		this.HLSPlaybackURLs = in.readString();
	}

	/**
	 * Parcelable requires this static CREATOR so a Parcel can be turned back into an instance;
	 * newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<LiveHallListVo> CREATOR = new Parcelable.Creator<LiveHallListVo>() {
		@Override
		public LiveHallListVo createFromParcel(Parcel source) {
			return new LiveHallListVo(source);
		}

		@Override
		public LiveHallListVo[] newArray(int size) {
			return new LiveHallListVo[size];
		}
	};



}
