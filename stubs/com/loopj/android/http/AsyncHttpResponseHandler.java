/*
 * Stands in for the old android-async-http 1.4.x API (com.loopj.android.http) the app was written
 * against; Maven Central's releases lack handleSuccessMessage(String). Only the members the app
 * uses are here.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the result of AsyncHttpClient.get on the thread that created it (the main thread when
 * that thread has no looper).
 */
public class AsyncHttpResponseHandler {

	// package private and not inherited, so it does not hide the callers' own "handler" fields
	Handler callbackHandler;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		callbackHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	protected void handleSuccessMessage(String content) {
		onSuccess(content);
	}

	protected void handleFailureMessage(Throwable e, String content) {
		onFailure(e, content);
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}
}
