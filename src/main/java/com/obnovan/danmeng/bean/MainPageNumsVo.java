/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package com.obnovan.danmeng.bean;

/**
 * 用户主页的计数，只被解析后发出，没有读取它的字段的地方
 */
public class MainPageNumsVo {

	public MainPageNumsVo() {
	}
}
