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

}
