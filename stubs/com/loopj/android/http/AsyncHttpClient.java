/*
 * Stands in for the old android-async-http 1.4.x API (com.loopj.android.http) the app was written
 * against; Maven Central's releases lack handleSuccessMessage(String). Only the members the app
 * uses are here.
 */
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests on a background thread. A 2xx reply goes to handleSuccessMessage(body); any other
 * status to handleFailureMessage(IOException("HTTP " + code), error body), and a failed
 * connection to handleFailureMessage(exception, its message).
 */
public class AsyncHttpClient {

	private int timeout = 10000;

	//Connect and read timeout in milliseconds
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void get(final String url, final AsyncHttpResponseHandler responseHandler) {
		new Thread() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					int code = conn.getResponseCode();
					if (code >= 200 && code < 300) {
						deliver(responseHandler, null, read(conn.getInputStream()));
					} else {
						deliver(responseHandler, new IOException("HTTP " + code), read(conn.getErrorStream()));
					}
				} catch (IOException e) {
					deliver(responseHandler, e, e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	//Posts the result to the handler's thread; error null means success
	private void deliver(final AsyncHttpResponseHandler responseHandler, final Throwable error, final String content) {
		responseHandler.callbackHandler.post(new Runnable() {

			@Override
			public void run() {
				if (error == null) {
					responseHandler.handleSuccessMessage(content);
				} else {
					responseHandler.handleFailureMessage(error, content);
				}
			}
		});
	}

	//The body as UTF-8, or null when there is none
	private String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			return new String(body.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
