/*
 * Receives the single outcome of each JSONHttpRequest stub.
 */
package com.zennobex.android.jgxcore;

/**
 * Hears how a {@link JSONHttpRequest} ended, always on the main thread.
 */
public interface JSONHttpRequestListener {

	/**
	 * Called only after status 200 with a JSON object or array stored in the stub.
	 */
	public void OnJSONRequestDone(JSONHttpRequestStub stub);

	/**
	 * responsecode is the HTTP status other than 200, or -1 for no connection or a body that is
	 * not JSON.
	 */
	public void OnJSONRequestError(JSONHttpRequestStub stub, int responsecode);

	public void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
