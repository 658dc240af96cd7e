/*
 * Sends report requests to the server's report address and builds the time-stamped verifier that
 * device requests carry. report reads the WebView's user agent on the calling thread, then sends
 * the request on a new thread so the network call does not block the caller.
 */
package com.zalbevo;

import android.content.Context;
import android.webkit.WebView;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Reports the app's and device's parameters to the server, and signs the device's requests.
 */
final class ReportHelper {

	private ReportHelper() {
	}

	static void send(Context context, String params) {
		ZalbevoConnectManager.getInstance(context).httpClient.request(ServerUrls.REPORT_URL, params);
	}

	/** &time=SECONDS&verifier=MD5(deviceId:SECONDS) */
	static String getDeviceParams(String deviceId) {
		// Whole seconds since the epoch, so the verifier changes every second: device id "abc" at
		// time 1000 is hashed as "abc:1000".
		long time = System.currentTimeMillis() / 1000;
		return "&time=" + time + "&verifier=" + md5(deviceId + ":" + time);
	}

	static void report(WebView webView) {
		final ZalbevoConnectManager manager = ZalbevoConnectManager.getInstance(webView.getContext());
		final String params = manager.urlParams + "&user_agent="
				+ URLEncoder.encode(webView.getSettings().getUserAgentString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				manager.httpClient.request(ServerUrls.REPORT_URL, params);
			}
		}).start();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032x pads leading zero bytes, so the hex is
			// always 32 characters long.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// If hashing fails, the verifier sent is empty.
			return "";
		}
	}
}
