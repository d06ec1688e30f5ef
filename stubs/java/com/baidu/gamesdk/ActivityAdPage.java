// Stand-in for the platform game SDK's ad page (not rebuilt): it only logs the calls it gets.
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

public class ActivityAdPage {

	public interface Listener {
		void onClose();
	}

	public ActivityAdPage(Activity activity, Listener listener) {
		Log.i(BDGameSDK.TAG, "ActivityAdPage");
	}

	public void onResume() {
		Log.i(BDGameSDK.TAG, "ActivityAdPage.onResume");
	}

	public void onStop() {
		Log.i(BDGameSDK.TAG, "ActivityAdPage.onStop");
	}
}
