// Stand-in for the platform game SDK's analytics (not rebuilt): it only logs the calls it gets.
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

public class ActivityAnalytics {

	public ActivityAnalytics(Activity activity) {
		Log.i(BDGameSDK.TAG, "ActivityAnalytics");
	}

	public void onResume() {
		Log.i(BDGameSDK.TAG, "ActivityAnalytics.onResume");
	}

	public void onPause() {
		Log.i(BDGameSDK.TAG, "ActivityAnalytics.onPause");
	}
}
