/*
 * Inherits every field and accessor from LiveHallListVo and adds none.
 */
package com.obnovan.danmeng.bean;

/**
 * 主播列表（搜索、推荐、关注的人的视频）的条目，字段与直播大厅的条目相同
 */
public class UserInfo extends LiveHallListVo {

	public UserInfo() {
	}
}
