// Stand-in for the platform game SDK (its sign-in and billing services are not rebuilt here).
// It answers on the main thread with result codes that only a test's own call changes: init and
// login succeed, pay answers unpaid (-31).
package com.baidu.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {

	static final String TAG = "BDGameSDK";

	private static int sInitResult = 0;
	private static int sLoginResult = 0;
	private static int sPayResult = -31;

	private static int sLastUid = 0;
	private static String sLoginUid = null;
	private static String sLoginAccessToken = null;

	private static PayOrderInfo sLastPayOrderInfo = null;

	private static IResponse<Void> sChangeAccountListener = null;
	private static IResponse<Void> sSessionInvalidListener = null;

	public static void setInitResult(int resultCode) {
		sInitResult = resultCode;
	}

	/** 0 success, -20 cancel, -21 failure. */
	public static void setLoginResult(int resultCode) {
		sLoginResult = resultCode;
	}

	/** 0 paid, -30 cancelled, -31 failed (unpaid), -32 unknown. */
	public static void setPayResult(int resultCode) {
		sPayResult = resultCode;
	}

	public static PayOrderInfo getLastPayOrderInfo() {
		return sLastPayOrderInfo;
	}

	private static <T> void answer(final IResponse<T> response, final int resultCode, final T extraData) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				response.onResponse(resultCode, "stand-in " + resultCode, extraData);
			}
		});
	}

	private static void newAccount() {
		sLoginUid = String.valueOf(++sLastUid);
		sLoginAccessToken = UUID.randomUUID().toString();
	}

	public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
		Log.i(TAG, "init " + setting.mAppID + " " + setting.mDomain + " " + setting.mOrientation);
		answer(response, sInitResult, null);
	}

	/**
	 * This stub makes up a numbered uid and random token and answers with the set code without
	 * showing anything, where the SDK's login shows its own sign-in screen.
	 */
	public static void login(IResponse<Void> response) {
		Log.i(TAG, "login " + sLoginResult);
		if (sLoginResult == 0) {
			newAccount();
		}
		answer(response, sLoginResult, null);
	}

	/**
	 * This stub only records the order and answers with the set code, where the SDK runs its
	 * payment screens.
	 */
	public static void pay(PayOrderInfo payOrderInfo, String notifyUrl, IResponse<PayOrderInfo> response) {
		Log.i(TAG, "pay " + payOrderInfo + " " + sPayResult);
		sLastPayOrderInfo = payOrderInfo;
		answer(response, sPayResult, payOrderInfo);
	}

	public static String getLoginUid() {
		return sLoginUid;
	}

	public static String getLoginAccessToken() {
		return sLoginAccessToken;
	}

	public static void logout() {
		Log.i(TAG, "logout");
		sLoginUid = null;
		sLoginAccessToken = null;
	}

	public static void destroy() {
		Log.i(TAG, "destroy");
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		sChangeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sSessionInvalidListener = listener;
	}

	/** A test's call: the user switched account from the floating window. */
	public static void changeAccount(int resultCode) {
		if (resultCode == 0) {
			newAccount();
		}
		sChangeAccountListener.onResponse(resultCode, "stand-in " + resultCode, null);
	}

	/** A test's call: the SDK's session ended. */
	public static void endSession() {
		sSessionInvalidListener.onResponse(0, "stand-in 0", null);
	}
}
