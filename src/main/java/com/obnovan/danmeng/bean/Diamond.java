/*
 * Mutable holder for one diamond entry's price, counts, name and media references, with a
 * no-argument constructor and a getter and setter for each field.
 */
package com.obnovan.danmeng.bean;

public class Diamond {
	  /** 		Id*/
	  private int id;
	  /**
		* 支付价格
	  */
	  private Double payNum;
	 /**礼物钻石数**/
	  private  int giftDiamonds;
	  /**钻石名**/
	 private String name;
	/**
	 * 赠送钻石数
	 */
	private  int diamondsNum;
	/**
	 * 钻石表述图片
	 */
	private String url;
	/**
	 * 动画地址
	 */
	private String animation;
	/**
	 * 音效
	 */
	private  String sound;
	/**
	 * 持续时间
	 */
	private  int timesize;

	/**
	 * Leaves every field at its default: the ints are 0 and payNum and the strings are null.
	 */
	public Diamond() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns a boxed Double that is null until set; assigning it to a primitive double then
	 * throws NullPointerException.
	 */
	public Double getPayNum() {
		return payNum;
	}

	public void setPayNum(Double payNum) {
		this.payNum = payNum;
	}

	public int getGiftDiamonds() {
		return giftDiamonds;
	}

	public void setGiftDiamonds(int giftDiamonds) {
		this.giftDiamonds = giftDiamonds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDiamondsNum() {
		return diamondsNum;
	}

	public void setDiamondsNum(int diamondsNum) {
		this.diamondsNum = diamondsNum;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAnimation() {
		return animation;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getSound() {
		return sound;
	}

	/**
	 * No unit for timesize is fixed in this class.
	 */
	public void setTimesize(int timesize) {
		this.timesize = timesize;
	}

	public int getTimesize() {
		return timesize;
	}
}
