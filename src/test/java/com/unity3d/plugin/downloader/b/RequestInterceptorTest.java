/*
 * Tests the interceptor that client a's constructor registers. With f set to an e whose tag is
 * loggable, each request is expected to log once as a curl command built by a.access$1700. Without
 * f, without a loggable tag, or for a request that isn't an HttpUriRequest, nothing should be
 * logged. @Before and @After give each test its own server.
 */
package com.unity3d.plugin.downloader.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestInterceptorTest {

	/**
	 * JUnit creates a new instance per test, so each test starts with a fresh client whose f is
	 * null.
	 */
	final a client = new a();
	HttpServer server;
	String url;

	@Before
	public void serveAFile() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/main.obb", exchange -> {
			// Length 2 matches the "ok" written next; close ends the exchange so the client sees a
			// complete response.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void get() throws Exception {
		HttpGet get = new HttpGet(url);
		get.addHeader("Range", "bytes=0-");
		assertEquals("ok", EntityUtils.toString(client.execute(get).getEntity()));
	}

	@Test
	public void requestsAreLoggedAsCurlCommandsWhileCurlLoggingIsOn() throws Exception {
		client.f = new e("Curl", Log.DEBUG);
		ShadowLog.setLoggable("Curl", Log.DEBUG);
		get();
		String line = ShadowLog.getLogsForTag("Curl").get(0).msg;
		assertTrue(line, line.startsWith("curl -X GET --header \"Range: bytes=0-\""));
		// The full absolute URL is expected here because a.access$1700 takes it from the wrapper's
		// original request, not the wrapper's relative URI.
		assertTrue(line, line.endsWith(" \"" + url + "\""));
		// Exactly one line per request, so the interceptor must be registered once.
		assertEquals(1, ShadowLog.getLogsForTag("Curl").size());
	}

	@Test
	public void nothingIsLoggedWithoutConfigurationOrLoggableTagOrUriRequest() throws Exception {
		get();
		client.f = new e("Curl", Log.DEBUG);
		get();
		ShadowLog.setLoggable("Curl", Log.DEBUG);
		// Added interceptors are appended after the client's defaults, so the last one is the
		// RequestInterceptor; a BasicHttpRequest isn't an HttpUriRequest, so even with logging on
		// nothing is expected.
		client.getRequestInterceptor(client.getRequestInterceptorCount() - 1)
				.process(new BasicHttpRequest("GET", url), new BasicHttpContext());
		assertTrue(ShadowLog.getLogsForTag("Curl").isEmpty());
	}
}
