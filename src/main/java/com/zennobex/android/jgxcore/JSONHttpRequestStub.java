/*
 * Carries the caller's tag and the parsed reply; at most one reply field is set, and only on
 * success.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of {@link JSONHttpRequest}: the caller's data and the parsed reply.
 */
public class JSONHttpRequestStub {

	public Object mUserData = null;

	public JSONObject mJSONObject = null;

	public JSONArray mJSONArray = null;
}
