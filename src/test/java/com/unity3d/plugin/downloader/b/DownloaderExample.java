/*
 * Serves a fixed file from an in-process HttpServer and fetches it twice with client a. The first
 * pass runs with f null; the second sets f to an e for tag CurlLogging at DEBUG. Each pass prints
 * that tag's log lines and the body, so the output contrasts logging off and on.
 */
package com.unity3d.plugin.downloader.b;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Does the downloader plugin's part: fetches a file from a local server with curl logging off, then on. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderExample {

	@Test
	public void run() throws Exception {
		byte[] file = "Valedo expansion file, part 1\n".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the OS pick a free port, read back through getAddress when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/obb/main.1.obb", exchange -> {
			// The declared length equals the bytes written, and closing the body in
			// try-with-resources ends the exchange.
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(file);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/obb/main.1.obb";
			a client = new a();
			for (boolean logging : new boolean[] {false, true}) {
				if (logging) {
					client.f = new e("CurlLogging", Log.DEBUG);
					// Both are needed: f alone logs nothing, because e.access$1700 asks
					// Log.isLoggable, which is false for this tag until set.
					ShadowLog.setLoggable("CurlLogging", Log.DEBUG); // as `setprop log.tag.CurlLogging DEBUG` would
				}
				HttpGet get = new HttpGet(url);
				// The Range header gives the logged curl command a --header part.
				get.addHeader("Range", "bytes=0-");
				String body = EntityUtils.toString(client.execute(get).getEntity());
				System.out.println("GET with curl logging " + (logging ? "on" : "off") + ", log lines:");
				// Log entries accumulate over the test, so the second pass lists everything logged
				// in both passes.
				for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("CurlLogging")) {
					System.out.println("  " + line.msg);
				}
				System.out.print("  body: " + body);
			}
		} finally {
			server.stop(0);
		}
	}
}
