/*
 * Checks JSONHttpRequest against a loopback OrderServer. The test class is its own listener and
 * records each answer as one string in heard. waitForAnswers idles the main looper, where answers
 * are posted, until the expected number of strings has arrived.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.orderserver.OrderServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest implements JSONHttpRequestListener {

	private OrderServer server;

	private String url;

	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new OrderServer(0);
		url = "http://localhost:" + server.getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Override
	public void OnJSONRequestDone(JSONHttpRequestStub stub) {
		heard.add(stub.mUserData + " done " + stub.mJSONObject);
	}

	@Override
	public void OnJSONRequestError(JSONHttpRequestStub stub, int responsecode) {
		heard.add(stub.mUserData + " error " + responsecode);
	}

	@Override
	public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
		heard.add(stub.mUserData + " cancel");
	}

	/**
	 * Gives up after 10 seconds and then fails on the count check rather than throwing.
	 */
	private void waitForAnswers(int count) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (heard.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, heard.size());
	}

	@Test
	public void cancelledRequestIsNeverAnswered() throws Exception {
		// model=1 makes the server create an order and answer with its pay id.
		List<NameValuePair> newOrder = Collections.<NameValuePair>singletonList(new BasicNameValuePair("model", "1"));
		// One worker: the second answer comes after the first would have.
		JSONHttpRequest request = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 1);
		JSONHttpRequestStub first = request.request(url, newOrder, this, "first");
		// cancel is heard at once, on this thread, before the worker is done.
		request.cancel(first);
		request.request(url, newOrder, this, "second");
		waitForAnswers(2);
		assertEquals("first cancel", heard.get(0));
		// The cancelled request still reached the server and used pay id 1001, so the second gets
		// 1002; JSONObject's toString drops the reply's spaces.
		assertEquals("second done {\"payId\":\"1002\"}", heard.get(1));

		// A second cancel is silent because the entry is already gone.
		request.cancel(first);
		assertEquals(2, heard.size());
	}

	@Test
	public void non200StatusIsAnError() throws Exception {
		// The server answers 400 to any model other than 1, or 2 with payIds.
		List<NameValuePair> badModel = Collections.<NameValuePair>singletonList(new BasicNameValuePair("model", "3"));
		new JSONHttpRequest(RuntimeEnvironment.getApplication(), 2).request(url, badModel, this, "bad");
		waitForAnswers(1);
		assertEquals("bad error 400", heard.get(0));
	}
}
