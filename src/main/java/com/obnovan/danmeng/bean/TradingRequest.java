package com.obnovan.danmeng.bean;

/**
 * 一条交易记录（充值、兑换、提现）
 */
public class TradingRequest {

	private int showBinNum;
	private double payNum;
	private long createDate;

	public TradingRequest() {
	}

	public int getShowBinNum() {
		return showBinNum;
	}

	public void setShowBinNum(int showBinNum) {
		this.showBinNum = showBinNum;
	}

	public double getPayNum() {
		return payNum;
	}

	public void setPayNum(double payNum) {
		this.payNum = payNum;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
