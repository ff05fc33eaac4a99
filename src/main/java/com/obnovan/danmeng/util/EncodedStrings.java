package com.obnovan.danmeng.util;

/**
 * encodedI and encodedJ are final. The other fields are non-final statics that any caller can
 * reassign at runtime.
 */
public class EncodedStrings {
	public static final String encodedI="♀☆#◇◆★";
	public static final String encodedJ="♀☆#◇★◆";
	public static  String encodedA = "★☆♀◆◇#";
	public static  String encodedB = "★♀◆☆◇#";
	public static  String encodedC = "☆◇★♀◆#";
	public static  String encodedD = "♀◆★☆◇#";
	public static  String encodedE = "♀◇#◆★☆";
	public static  String encodedF = "♀#◇◆★☆";
	public static  String encodedG = "♀#☆◇◆★";
	public static  String encodedH = "♀☆#◇◆★";

	/**
	 * The control tokens Messager sends in the chat-room "msg" field, one distinct field each
	 * (encodedH and encodedI hold the same value, so only one of them is used).
	 */
	public static final String enterRoom = encodedA;
	public static final String like = encodedB;
	public static final String hidden = encodedC;
	public static final String manVoice = encodedD;
	public static final String gift = encodedE;
	public static final String liveEnd = encodedF;
	public static final String followAnchor = encodedG;

}
