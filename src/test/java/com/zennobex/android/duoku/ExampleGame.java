/*
 * Plays the game's side of DuokuPlatform under Robolectric. GameActivity builds the platform in
 * onCreate and forwards each lifecycle call to it. logged() counts log lines by tag and prefix,
 * and frames() stands in for the game loop by idling the main looper, where SDK and HTTP answers
 * are posted, then calling update(). DuokuPlatformTest reuses both helpers. play() runs a whole
 * session against a loopback OrderServer and prints the log to standard output.
 */
package com.zennobex.android.duoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.zennobex.android.orderserver.OrderServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game's part: its Activity hosts DuokuPlatform, and play() does what the engine does.
 * Started with mvn -q test -Dtest=ExampleGame.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/** The game's Activity. */
	public static class GameActivity extends Activity {

		/**
		 * Set in onCreate, so it is null until the controller has created the Activity.
		 */
		public DuokuPlatform platform;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			platform = new DuokuPlatform(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			platform.onResume();
		}

		@Override
		protected void onPause() {
			// Teardown calls reach the platform before the Activity's own, and onResume reaches it
			// after.
			platform.onPause();
			super.onPause();
		}

		@Override
		protected void onStop() {
			platform.onStop();
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			platform.onDestroy();
			super.onDestroy();
		}
	}

	/** How many lines under tag start with text. */
	static int logged(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Prefix match: "nativeOnLoginDone" counts every result code, while "nativeOnLoginDone
			// 1" counts only successes.
			if (item.msg.startsWith(text)) {
				n++;
			}
		}
		return n;
	}

	/** Game frames (main looper idled, update() called) until done, for at most 10 seconds. */
	static void frames(DuokuPlatform platform, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("gave up waiting after 10 seconds");
			}
			// Idling delivers posted answers and update() lets the platform report them; the sleep
			// gives worker threads time to finish between frames.
			shadowOf(Looper.getMainLooper()).idle();
			platform.update();
			Thread.sleep(10);
		}
	}

	@Test
	public void play() throws Exception {
		// Sends every log line to standard output, so a run shows the whole exchange.
		ShadowLog.stream = System.out;
		OrderServer server = new OrderServer(0);
		Constants.mRequestURL = "http://localhost:" + server.getPort() + "/";

		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		final DuokuPlatform platform = game.get().platform;

		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone") > 0);
		Log.i("ExampleGame", "isLogined " + platform.isLogined() + ", session " + platform.getSession());

		platform.ShowToast("欢迎");
		Log.i("ExampleGame", "toast " + ShadowToast.getTextOfLatestToast());
		// Started before paying, so the pay results reach jgxnewdk.
		platform.startPurchase(1, 3);
		platform.payPurchase("gem60", "60 gems", "6", "http://localhost/cb", "player-7", "60 gems", "channel-1", "first");
		// Waits for 0 because the SDK stub answers unpaid (-31) by default.
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem60") > 0);
		platform.payPurchase("gem300", "300 gems", "28.5", "http://localhost/cb", "player-7", "300 gems", "channel-1", "second");
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem300") > 0);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jgxnewdk")) {
			if (item.msg.startsWith("nativeOnPayDone")) {
				// "nativeOnPayDone 0 gem60 1001 first" splits on spaces with the pay id at index
				// 3.
				platform.finishPurchase(item.msg.split(" ")[3]);
			}
		}
		platform.stopPurchase();
		platform.logout();
		shadowOf(Looper.getMainLooper()).idle();

		// The extra pause and resume run the lifecycle forwarding twice before teardown.
		game.pause().resume().pause().stop().destroy();
		server.stop();
	}
}
