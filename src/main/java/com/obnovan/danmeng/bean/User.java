/*
 * Holds every user value the app receives as one flat object: identity and login token, profile
 * text, location, levels, verification state, follower counts, diamond and show-coin balances,
 * money balance and binding flags. One class serves several kinds of entries, so an instance may
 * have only some fields filled. The rest stay at null, 0 or false. No accessor checks or derives
 * anything; each stores or returns its field as is.
 */
package com.obnovan.danmeng.bean;

/**
 * 用户信息：登录用户、用户详情、余额、关注/粉丝/贡献榜列表与聊天室成员列表的条目
 */
public class User {

	private String userId; // 用户id
	private String accessToken; // 登录凭证
	private String loginName; // 登录名
	private String nickName; // 昵称
	private String iconUrl; // 头像地址
	private String noticeWord; // 签名
	private String phoneNum; // 手机号
	private String job; // 职业
	private String imei;
	private String channelId; // 渠道id
	private String gpsAddress; // 所在地
	/**
	 * Doubles that default to 0.0, so an unset location reads as 0,0 rather than as missing.
	 */
	private double latitude; // 纬度
	private double longitude; // 经度
	/**
	 * Defaults to 0, which reads as female rather than 2 (not set) when no value arrives. setSex
	 * stores any int without checking the 0–2 range.
	 */
	private int sex; // 0 女，1 男，2 未设置
	private int sexModifyTag; // 1 表示性别已修改过
	/**
	 * An int kept apart from the string userId; nothing in this class links the two.
	 */
	private int showId; // 显示的用户号
	private int userLevel; // 等级
	private int vipLevel; // vip等级
	/**
	 * Defaults to 0, which reads as under review, not -1 (not applied), when unset. Nothing here
	 * keeps it within -1 to 2.
	 */
	private int verifyState; // 认证状态：-1 未申请，0 审核中，1 通过，2 未通过
	private int fansNum; // 粉丝数
	private int focusNum; // 关注数
	private int liveHistoryCount; // 直播记录数
	/**
	 * Diamonds and show coins are ints while accountBalanceNum is a double. Nothing here ties the
	 * balances together, so each must be updated on its own.
	 */
	private int diamondsNum; // 钻石余额
	private int sendDiamondsNum; // 送出的钻石数
	private int showBinNum; // 秀币余额
	private int totalShowBinNum; // 收到的秀币总数
	private double accountBalanceNum; // 账户余额（元）
	private boolean wechatAppOpenIdIsBinding; // 是否绑定了微信（应用）
	private boolean wechatPublicOpenIdIsBinding; // 是否绑定了微信公众号
	private boolean needVerifyPhone; // 提现前是否需要验证手机
	/**
	 * Set separately from userId and iconUrl, and the class never copies one pair into the other.
	 * A reader must pick the pair its source fills; the other pair stays null.
	 */
	private String id; // 聊天室成员列表中的用户id
	private String icon; // 聊天室成员列表中的头像地址
	/**
	 * 是否已关注该用户，json 中为 attention
	 */
	public boolean attention;

	public User() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getNoticeWord() {
		return noticeWord;
	}

	public void setNoticeWord(String noticeWord) {
		this.noticeWord = noticeWord;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getGpsAddress() {
		return gpsAddress;
	}

	public void setGpsAddress(String gpsAddress) {
		this.gpsAddress = gpsAddress;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getSexModifyTag() {
		return sexModifyTag;
	}

	public void setSexModifyTag(int sexModifyTag) {
		this.sexModifyTag = sexModifyTag;
	}

	public int getShowId() {
		return showId;
	}

	public void setShowId(int showId) {
		this.showId = showId;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public int getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}

	public int getVerifyState() {
		return verifyState;
	}

	public void setVerifyState(int verifyState) {
		this.verifyState = verifyState;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public int getFocusNum() {
		return focusNum;
	}

	public void setFocusNum(int focusNum) {
		this.focusNum = focusNum;
	}

	public int getLiveHistoryCount() {
		return liveHistoryCount;
	}

	public void setLiveHistoryCount(int liveHistoryCount) {
		this.liveHistoryCount = liveHistoryCount;
	}

	public int getDiamondsNum() {
		return diamondsNum;
	}

	public void setDiamondsNum(int diamondsNum) {
		this.diamondsNum = diamondsNum;
	}

	public int getSendDiamondsNum() {
		return sendDiamondsNum;
	}

	public void setSendDiamondsNum(int sendDiamondsNum) {
		this.sendDiamondsNum = sendDiamondsNum;
	}

	public int getShowBinNum() {
		return showBinNum;
	}

	public void setShowBinNum(int showBinNum) {
		this.showBinNum = showBinNum;
	}

	public int getTotalShowBinNum() {
		return totalShowBinNum;
	}

	public void setTotalShowBinNum(int totalShowBinNum) {
		this.totalShowBinNum = totalShowBinNum;
	}

	public double getAccountBalanceNum() {
		return accountBalanceNum;
	}

	public void setAccountBalanceNum(double accountBalanceNum) {
		this.accountBalanceNum = accountBalanceNum;
	}

	public boolean getWechatAppOpenIdIsBinding() {
		return wechatAppOpenIdIsBinding;
	}

	public void setWechatAppOpenIdIsBinding(boolean wechatAppOpenIdIsBinding) {
		this.wechatAppOpenIdIsBinding = wechatAppOpenIdIsBinding;
	}

	public boolean getWechatPublicOpenIdIsBinding() {
		return wechatPublicOpenIdIsBinding;
	}

	public void setWechatPublicOpenIdIsBinding(boolean wechatPublicOpenIdIsBinding) {
		this.wechatPublicOpenIdIsBinding = wechatPublicOpenIdIsBinding;
	}

	public boolean getNeedVerifyPhone() {
		return needVerifyPhone;
	}

	public void setNeedVerifyPhone(boolean needVerifyPhone) {
		this.needVerifyPhone = needVerifyPhone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean getAttention() {
		return attention;
	}

	public void setAttention(boolean attention) {
		this.attention = attention;
	}

	@Override
	public String toString() {
		// Shows only six fields, with strings in single quotes and null printed as 'null'. For
		// example, userId "7", no nickName and showId 12 give User{userId='7', nickName='null',
		// ..., showId=12, userLevel=0}.
		return "User{" +
				"userId='" + userId + '\'' +
				", nickName='" + nickName + '\'' +
				", loginName='" + loginName + '\'' +
				", accessToken='" + accessToken + '\'' +
				", showId=" + showId +
				", userLevel=" + userLevel +
				'}';
	}
}
