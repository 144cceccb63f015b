package com.eltevik.save.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's REST requests through one shared asynchronous HTTP client.
 */
public class SaveRESTClient {

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The library hands the response to its handler through a weak reference, so the latest
	 * handler is kept here; otherwise a garbage collection during the request loses the response.
	 */
	private static AsyncHttpResponseHandler pendingHandler;

	/**
	 * Null params send the URL without a query string. The handler is called back on the thread
	 * that called this.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		pendingHandler = responseHandler;
		client.get(url, params, responseHandler);
	}
}
