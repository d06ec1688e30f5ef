// Stand-in for the game's order server (not rebuilt here), on loopback. model=1 makes a new
// pending order and answers {"payId": id}; model=2 answers [{"payId": id, "status": n}] for the
// asked ids (4 for an id it never made). Only a test's own setStatus() call, standing for the
// payment notice the real server receives, marks an order paid.
package com.zennobex.android.orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderServer implements HttpHandler {

	private final HttpServer mServer;

	private final Map<String, Integer> mStatus = new ConcurrentHashMap<String, Integer>();

	private final AtomicInteger mLastPayId = new AtomicInteger(1000);

	/** port 0 takes a free one: see getPort(). */
	public OrderServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** 0 pending, 1 paid, 2 failed, 3 still open. */
	public void setStatus(String payId, int status) {
		mStatus.put(payId, status);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream is = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String reply;
		if ("1".equals(form.get("model"))) {
			String payId = String.valueOf(mLastPayId.incrementAndGet());
			mStatus.put(payId, 0);
			reply = "{\"payId\": \"" + payId + "\"}";
		} else if ("2".equals(form.get("model")) && form.containsKey("payIds")) {
			StringBuilder items = new StringBuilder();
			for (String payId : form.get("payIds").split(",")) {
				Integer status = mStatus.get(payId);
				items.append(items.length() == 0 ? "" : ", ");
				items.append("{\"payId\": \"" + payId + "\", \"status\": " + (status == null ? 4 : status) + "}");
			}
			reply = "[" + items + "]";
		} else {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}

		byte[] bytes = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
