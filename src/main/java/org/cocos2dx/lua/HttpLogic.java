/*
 * Blocking HTTP helper. A call with no data is sent as a GET and one with data as a POST of UTF-8
 * JSON, and the whole reply comes back as UTF-8 text.
 */
package org.cocos2dx.lua;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpLogic {

	public String Get(Context ctx, String server, String path) throws Exception {
		return request(server + path, null);
	}

	public String Post(Context ctx, String server, String path, String data) throws Exception {
		return request(server + path, data);
	}

	private String request(String url, String data) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		// Connecting and reading each time out after 10 seconds, and a timeout reaches the caller
		// as an exception.
		conn.setReadTimeout(10000);
		try {
			if(data != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try(OutputStream out = conn.getOutputStream()) {
					out.write(data.getBytes(StandardCharsets.UTF_8));
				}
			}
			// HttpURLConnection throws here for error statuses, so callers get an exception
			// instead of the error body.
			try(InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
