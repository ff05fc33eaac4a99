/*
 * Holds one trade record: a source code, the diamond and show-coin amounts, the money paid as a
 * double, and the creation time as a long.
 */
package com.obnovan.danmeng.bean;

/**
 * 一条交易记录（充值、兑换、提现）
 */
public class TradingRequest {

	/** 1 recharge, 2 show coins exchanged for diamonds, 3 withdrawal, 4 gift-bag code */
	private int source;
	/**
	 * Amounts are whole ints while payNum is a double. All numbers default to 0, so an unset
	 * source reads 0, which matches none of the codes 1 to 4.
	 */
	private int diamondsNum;
	private int showBinNum;
	private double payNum;
	private long createDate;

	public TradingRequest() {
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getDiamondsNum() {
		return diamondsNum;
	}

	public void setDiamondsNum(int diamondsNum) {
		this.diamondsNum = diamondsNum;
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
