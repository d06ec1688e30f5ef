/*
 * Holds the platform app id and key handed to the SDK, and the order server base URL, which the
 * example and tests rewrite before any request is sent.
 */
package com.zennobex.android.duoku;

public class Constants {

	/**
	 * 平台分配的游戏AppId (数字). Placeholder: the real id belongs to the game that ships this
	 * library.
	 */
	public static final String AppId = "100000";

	/**
	 * 平台分配的游戏AppKey. Placeholder: the real key belongs to the game that ships this library.
	 */
	public static final String AppKey = "placeholder-app-key";

	/**
	 * 游戏订单服务器地址. Not final: the program, the example and the tests point it at the order
	 * server they run.
	 */
	public static String mRequestURL = "http://localhost:8080/";
}
