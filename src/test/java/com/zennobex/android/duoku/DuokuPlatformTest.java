/*
 * Drives DuokuPlatform through ExampleGame's Activity under Robolectric, against the SDK stub and
 * a loopback OrderServer, and checks behaviour by counting log lines under the jgxnewdk, Platform
 * and BDGameSDK tags. Answers arrive asynchronously, so most checks go through frames(), which
 * idles the main looper and calls update() until an expected count appears, failing after 10
 * seconds. The tests also show that login and pay results reach jgxnewdk only during update(), and
 * that pay results are held back until startPurchase and repeated until finishPurchase.
 */
package com.zennobex.android.duoku;

import static com.zennobex.android.duoku.ExampleGame.frames;
import static com.zennobex.android.duoku.ExampleGame.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.baidu.gamesdk.BDGameSDK;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.orderserver.OrderServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DuokuPlatformTest {

	// One server for all tests, so that order ids never repeat between them.
	private static OrderServer server;

	private ActivityController<ExampleGame.GameActivity> game;

	/**
	 * Constants and the SDK stub keep their statics between tests, so each test starts here from
	 * init and login success, an unpaid pay and the shared server's URL; tests that need other
	 * codes set them afterwards.
	 */
	@Before
	public void setUp() throws Exception {
		// JUnit makes a new instance for every test, so only the static field keeps one server;
		// its pay ids keep counting up from 1001 across tests.
		if (server == null) {
			server = new OrderServer(0);
		}
		Constants.mRequestURL = "http://localhost:" + server.getPort() + "/";
		BDGameSDK.setInitResult(0);
		BDGameSDK.setLoginResult(0);
		BDGameSDK.setPayResult(-31);
	}

	private DuokuPlatform start() {
		// setup() runs onCreate, onStart and onResume, so the platform exists and SDK init has
		// been asked for; the stub answers through a post to the main looper.
		game = Robolectric.buildActivity(ExampleGame.GameActivity.class).setup();
		return game.get().platform;
	}

	private DuokuPlatform loggedIn() throws Exception {
		DuokuPlatform platform = start();
		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 1") > 0);
		return platform;
	}

	/**
	 * Runs posted main-thread work without calling update(), for checks where update() must not
	 * run or is called by hand.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Frames for a while, for what must not happen. */
	private static void framesFor(DuokuPlatform platform, long millis) throws Exception {
		// The condition ignores everything but the clock, so this frames for the whole time and
		// lets anything that should not happen show up in the log.
		final long end = System.currentTimeMillis() + millis;
		frames(platform, () -> System.currentTimeMillis() > end);
	}

	/** Pays, then frames until the SDK payment started; gives its order id. */
	private static String pay(DuokuPlatform platform, String productId, String price) throws Exception {
		// Payment counts as started once the stub records a new PayOrderInfo, which happens only
		// after the order server answered with a pay id; that pay id is what
		// getCooperatorOrderSerial returns.
		final Object before = BDGameSDK.getLastPayOrderInfo();
		// productId fills several slots so log lines can be matched by it, and the last argument
		// comes back as the final field of nativeOnPayDone, as data-gem60 below.
		platform.payPurchase(productId, productId, price, "http://localhost/cb", "player-7", productId, "channel-1", "data-" + productId);
		frames(platform, () -> BDGameSDK.getLastPayOrderInfo() != before);
		return BDGameSDK.getLastPayOrderInfo().getCooperatorOrderSerial();
	}

	@Test
	public void startSetsUpSdkAndRegistersWithEngine() {
		start();
		// ExampleGame's Activity requests no orientation and gets PORTRAIT.
		assertEquals(1, logged("BDGameSDK", "init 100000 RELEASE PORTRAIT"));
		assertEquals(1, logged("jgxnewdk", "setJavaObject"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The constructor alone asks the SDK to init; the LANDSCAPE line shows the setting follows
		// the Activity's requested orientation.
		new DuokuPlatform(activity);
		assertEquals(1, logged("BDGameSDK", "init 100000 RELEASE LANDSCAPE"));
	}

	@Test
	public void initFailureShowsToastAndFinishes() {
		BDGameSDK.setInitResult(-1);
		start();
		Activity activity = game.get();
		// The -1 init answer must show this toast and finish the Activity.
		assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginGivesSession() throws Exception {
		DuokuPlatform platform = loggedIn();
		assertTrue(platform.isLogined());
		// The session is a JSON string with type, uid, appid and accesstoken, taken from the SDK's
		// current login.
		JSONObject session = new JSONObject(platform.getSession());
		assertEquals("duoku", session.getString("type"));
		assertEquals(BDGameSDK.getLoginUid(), session.getString("uid"));
		assertEquals("100000", session.getString("appid"));
		assertEquals(BDGameSDK.getLoginAccessToken(), session.getString("accesstoken"));

		// Already logged in: reported again without a new SDK login.
		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 1") == 2);
		// The second report came without a second SDK login line.
		assertEquals(1, logged("BDGameSDK", "login"));
	}

	@Test
	public void loginBeforeInitWaitsForIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DuokuPlatform platform = new DuokuPlatform(activity);
		platform.login();
		// No SDK login yet: init's answer is still only posted, and the login runs only after init
		// succeeds on a later frame.
		assertEquals(0, logged("BDGameSDK", "login"));
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 1") > 0);
		assertTrue(platform.isLogined());
	}

	@Test
	public void loginFailureAndCancelReportZero() throws Exception {
		DuokuPlatform platform = start();
		// -21 (failure) and later -20 (cancel) must both report 0 and leave no session.
		BDGameSDK.setLoginResult(-21);
		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 0") == 1);
		BDGameSDK.setLoginResult(-20);
		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 0") == 2);
		assertFalse(platform.isLogined());
		// Logged out, the session is an empty string rather than null.
		assertEquals("", platform.getSession());
	}

	@Test
	public void logoutEndsLoginWithoutTellingEngine() throws Exception {
		DuokuPlatform platform = loggedIn();
		platform.logout();
		// Running posted work and a frame gives a logout report the chance to appear; the count
		// stays 1, the login's own report.
		idle();
		platform.update();
		assertFalse(platform.isLogined());
		assertEquals("", platform.getSession());
		// A null uid in the stub shows the platform called BDGameSDK.logout.
		assertNull(BDGameSDK.getLoginUid());
		assertEquals(1, logged("jgxnewdk", "nativeOnLoginDone"));
	}

	@Test
	public void accountSwitchAndSessionEndReportTwo() throws Exception {
		DuokuPlatform platform = loggedIn();
		String firstUid = BDGameSDK.getLoginUid();
		// The stub calls the platform's listener right away with a new uid, yet the 2 report shows
		// only after update(), with no idle in between.
		BDGameSDK.changeAccount(0);
		platform.update();
		assertEquals(1, logged("jgxnewdk", "nativeOnLoginDone 2"));
		assertTrue(platform.isLogined());
		assertEquals(BDGameSDK.getLoginUid(), new JSONObject(platform.getSession()).getString("uid"));
		assertFalse(firstUid.equals(BDGameSDK.getLoginUid()));

		// A failed switch also reports 2, but ends the login.
		BDGameSDK.changeAccount(-21);
		platform.update();
		assertEquals(2, logged("jgxnewdk", "nativeOnLoginDone 2"));
		assertFalse(platform.isLogined());
		assertEquals("", platform.getSession());

		platform.login();
		frames(platform, () -> logged("jgxnewdk", "nativeOnLoginDone 1") == 2);
		// Session end reports 2 and clears the login like a failed switch.
		BDGameSDK.endSession();
		platform.update();
		assertEquals(3, logged("jgxnewdk", "nativeOnLoginDone 2"));
		assertFalse(platform.isLogined());
		assertEquals("", platform.getSession());
	}

	@Test
	public void paidPurchaseIsConfirmedByServer() throws Exception {
		DuokuPlatform platform = loggedIn();
		// Results are held back until startPurchase; its second argument caps the number of polls,
		// as orderIsPolledAtMostCountTimes shows.
		platform.startPurchase(1, 10);
		BDGameSDK.setPayResult(0);
		String orderId = pay(platform, "gem60", "12.5");
		// 12.5 becomes 1250 cents, and below 2.10 becomes exactly 210, not 209.
		assertEquals(1250, BDGameSDK.getLastPayOrderInfo().getTotalPriceCent());
		// The waiting dialog is gone once the pay id came back.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		// Polls see status 0 until this call; status 1 yields nativeOnPayDone 1 with product, pay
		// id and the data argument.
		server.setStatus(orderId, 1);
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 1 gem60 " + orderId + " data-gem60") == 1);
	}

	@Test
	public void payPurchaseLoggedOutSendsNothing() throws Exception {
		DuokuPlatform platform = start();
		platform.payPurchase("gem60", "gem60", "6", "", "player-7", "", "channel-1", "");
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// Logged out, payPurchase neither shows the dialog nor asks the server for an order.
		assertEquals(0, logged("Platform", "requestOrderid"));
	}

	@Test
	public void failedCancelledAndBadPricePaymentsReportFailedAtOnce() throws Exception {
		DuokuPlatform platform = loggedIn();
		platform.startPurchase(1, 10);
		// The default -31 counts as failed and is reported as 0 without any server poll, as the
		// zero counts of "id : " lines below confirm.
		String failed = pay(platform, "gem60", "6");
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem60 " + failed) == 1);
		BDGameSDK.setPayResult(-30);
		String cancelled = pay(platform, "gem300", "2.10");
		assertEquals(210, BDGameSDK.getLastPayOrderInfo().getTotalPriceCent());
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem300 " + cancelled) == 1);
		assertEquals(0, logged("Platform", failed + " : "));
		assertEquals(0, logged("Platform", cancelled + " : "));

		Object lastPay = BDGameSDK.getLastPayOrderInfo();
		// A price that is not a number fails at once with 0 and an empty pay id, before any SDK
		// pay call.
		platform.payPurchase("gem1", "gem1", "abc", "", "player-7", "", "channel-1", "bad");
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem1 ") == 1);
		assertSame(lastPay, BDGameSDK.getLastPayOrderInfo());
	}

	@Test
	public void unknownPaymentFollowsServerStatus() throws Exception {
		DuokuPlatform platform = loggedIn();
		platform.startPurchase(1, 10);
		// -32 leaves the result open, so the order is polled; status 3 keeps it open and status 2
		// reports failure.
		BDGameSDK.setPayResult(-32);
		String orderId = pay(platform, "gem60", "6");
		server.setStatus(orderId, 3);
		frames(platform, () -> logged("Platform", orderId + " : 3") > 0);
		server.setStatus(orderId, 2);
		frames(platform, () -> logged("jgxnewdk", "nativeOnPayDone 0 gem60 " + orderId) == 1);
		platform.finishPurchase(orderId);

		// Status 4: the server does not know the order, which is dropped.
		BDGameSDK.setPayResult(0);
		String unknown = pay(platform, "gem300", "30");
		server.setStatus(unknown, 4);
		frames(platform, () -> logged("Platform", unknown + " : 4") > 0);
		platform.finishPurchase("none");
		// Three finishPay 0 lines across the finish above, the dropped status-4 order and this
		// call with an id the platform never had.
		assertEquals(3, logged("Platform", "finishPay 0"));
	}

	@Test
	public void resultsReachEngineOnlyWhileStartedAndUntilFinished() throws Exception {
		DuokuPlatform platform = loggedIn();
		String orderId = pay(platform, "gem60", "6");
		// Without startPurchase the failure is only logged under Platform; jgxnewdk hears nothing
		// yet.
		frames(platform, () -> logged("Platform", "支付失败") > 0);
		assertEquals(0, logged("jgxnewdk", "nativeOnPayDone"));

		platform.startPurchase(1, 10);
		platform.update();
		platform.update();
		// After startPurchase the held result is reported once over the two frames.
		assertEquals(1, logged("jgxnewdk", "nativeOnPayDone 0 gem60 " + orderId));

		platform.stopPurchase();
		platform.startPurchase(1, 10);
		platform.update();
		// Stopping and starting again reports the same unfinished result a second time.
		assertEquals(2, logged("jgxnewdk", "nativeOnPayDone 0 gem60 " + orderId));

		platform.finishPurchase(orderId);
		platform.stopPurchase();
		platform.startPurchase(1, 10);
		platform.update();
		// Once finished, the order is no longer reported after a restart of purchases.
		assertEquals(2, logged("jgxnewdk", "nativeOnPayDone"));
	}

	@Test
	public void orderIsPolledAtMostCountTimes() throws Exception {
		DuokuPlatform platform = loggedIn();
		BDGameSDK.setPayResult(0);
		String orderId = pay(platform, "gem60", "6");
		// One poll happens right after the paid answer, even before startPurchase.
		frames(platform, () -> logged("Platform", orderId + " : 0") == 1);

		platform.startPurchase(0, 2);
		// startPurchase(0, 2) adds two polls for a total of three; after that status 1 is never
		// seen, so nothing is reported.
		frames(platform, () -> logged("Platform", orderId + " : 0") == 3);
		server.setStatus(orderId, 1);
		framesFor(platform, 1000);
		assertEquals(3, logged("Platform", orderId + " : "));
		assertEquals(0, logged("jgxnewdk", "nativeOnPayDone"));
	}

	@Test
	public void destroyStopsOrderPolling() throws Exception {
		DuokuPlatform platform = loggedIn();
		platform.startPurchase(1, 10);
		BDGameSDK.setPayResult(0);
		String orderId = pay(platform, "gem60", "6");
		frames(platform, () -> logged("Platform", orderId + " : 0") == 1);
		// After destroy, 1.5 seconds of frames bring no second poll.
		game.pause().stop().destroy();
		framesFor(platform, 1500);
		assertEquals(1, logged("Platform", orderId + " : "));
	}

	@Test
	public void ordersSurviveRestartUntilFinished() throws Exception {
		DuokuPlatform platform = loggedIn();
		// The default -31 answer is not final here: the new instance reads the saved order, polls
		// it and reports the server's paid status with the saved data.
		String orderId = pay(platform, "gem60", "6");

		DuokuPlatform restarted = start();
		server.setStatus(orderId, 1);
		restarted.startPurchase(1, 3);
		frames(restarted, () -> logged("jgxnewdk", "nativeOnPayDone 1 gem60 " + orderId + " data-gem60") == 1);

		restarted.finishPurchase(orderId);
		File saved = new File(game.get().getFilesDir(), "duokuhistory.dat");
		DataInputStream dis = new DataInputStream(new FileInputStream(saved));
		// The file's first int is 0 once the order is finished.
		assertEquals(0, dis.readInt());
		dis.close();
	}

	@Test
	public void orderServerErrorShowsNetworkError() throws Exception {
		// Binding a loopback port and closing it gives a refused connection, so the order request
		// fails with -1.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Constants.mRequestURL = "http://localhost:" + closed.getLocalPort() + "/";
		closed.close();
		DuokuPlatform platform = loggedIn();
		Object lastPay = BDGameSDK.getLastPayOrderInfo();
		platform.payPurchase("gem60", "gem60", "6", "", "player-7", "", "channel-1", "");
		frames(platform, () -> "网络错误，请重试.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed order request never reaches SDK pay.
		assertSame(lastPay, BDGameSDK.getLastPayOrderInfo());

		// An answer without a pay id is an error too.
		HttpServer noPayId = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A 200 reply of {} parses as a JSONObject, so the missing payId must be caught by the
		// platform, which shows the second toast.
		noPayId.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		noPayId.start();
		Constants.mRequestURL = "http://localhost:" + noPayId.getAddress().getPort() + "/";
		platform.payPurchase("gem60", "gem60", "6", "", "player-7", "", "channel-1", "");
		frames(platform, () -> ShadowToast.shownToastCount() == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		noPayId.stop(0);
	}

	@Test
	public void cancellingDialogCancelsOrderRequest() throws Exception {
		// The socket's backlog takes the connection but nothing ever replies, so the order request
		// hangs until the dialog is cancelled.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Constants.mRequestURL = "http://localhost:" + silent.getLocalPort() + "/";
		DuokuPlatform platform = loggedIn();
		platform.payPurchase("gem60", "gem60", "6", "", "player-7", "", "channel-1", "");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		idle();
		assertFalse(dialog.isShowing());

		// Closing makes the hung request fail; no toast appears, because cancelling removed its
		// listener.
		silent.close();
		framesFor(platform, 1000);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showToastShowsMessage() {
		start().ShowToast("你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lifecycleReachesSdk() {
		start();
		game.pause().stop().destroy();
		// setup() resumed once and the calls below paused, stopped and destroyed once, so each
		// forwarded call appears exactly once.
		assertEquals(1, logged("BDGameSDK", "ActivityAnalytics.onResume"));
		assertEquals(1, logged("BDGameSDK", "ActivityAdPage.onResume"));
		assertEquals(1, logged("BDGameSDK", "ActivityAnalytics.onPause"));
		assertEquals(1, logged("BDGameSDK", "ActivityAdPage.onStop"));
		assertEquals(1, logged("BDGameSDK", "destroy"));
	}
}
