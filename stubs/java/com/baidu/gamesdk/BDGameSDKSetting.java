// Stand-in for the platform game SDK's settings (the real SDK is not served here).
package com.baidu.gamesdk;

public class BDGameSDKSetting {

	public enum Domain { RELEASE }

	public enum Orientation { LANDSCAPE, PORTRAIT }

	int mAppID;
	String mAppKey;
	Domain mDomain;
	Orientation mOrientation;

	public void setAppID(int appID) {
		mAppID = appID;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public void setDomain(Domain domain) {
		mDomain = domain;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}
}
