// Stand-in for the platform game SDK's payment order (the real SDK is not served here).
package com.baidu.platformsdk;

public class PayOrderInfo {

	private String mCooperatorOrderSerial;
	private String mProductName;
	private long mTotalPriceCent;
	private int mRatio;
	private String mExtInfo;

	public void setCooperatorOrderSerial(String cooperatorOrderSerial) {
		mCooperatorOrderSerial = cooperatorOrderSerial;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}

	public void setTotalPriceCent(long totalPriceCent) {
		mTotalPriceCent = totalPriceCent;
	}

	public void setRatio(int ratio) {
		mRatio = ratio;
	}

	public void setExtInfo(String extInfo) {
		mExtInfo = extInfo;
	}

	public String getCooperatorOrderSerial() {
		return mCooperatorOrderSerial;
	}

	public long getTotalPriceCent() {
		return mTotalPriceCent;
	}

	@Override
	public String toString() {
		return mCooperatorOrderSerial + " " + mProductName + " " + mTotalPriceCent + " x" + mRatio + " " + mExtInfo;
	}
}
