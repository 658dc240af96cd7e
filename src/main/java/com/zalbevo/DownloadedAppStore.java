/*
 * Provides the plain HTTP GET that every server call uses, plus a process-wide set of offer app
 * names. request appends params directly to the URL, so callers pass a query string that follows
 * the '?' each ServerUrls address ends with. The name set is static and each access locks the
 * class; getAppNames returns a copy, so callers can iterate it while other threads add or remove
 * names.
 */
package com.zalbevo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTP requests to the server, and the offer apps opened whose trial is not yet credited.
 */
final class DownloadedAppStore {

	/**
	 * LinkedHashSet keeps names in the order they were first added and ignores a duplicate add.
	 */
	private static final Set<String> appNames = new LinkedHashSet<String>();

	/** HTTP GET of url + params; the body as text, null when it fails */
	String request(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + params).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			ZalbevoLog.error("DownloadedAppStore", "request", e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static synchronized void addRecord(String name) {
		appNames.add(name);
	}

	static synchronized void removeRecord(String name) {
		appNames.remove(name);
	}

	static synchronized List<String> getAppNames() {
		return new ArrayList<String>(appNames);
	}

	/**
	 * Builds "&k1=v1&k2=v2" from the manager's extraParams in map order, with no URL encoding; an
	 * empty map gives "".
	 */
	static String getExtraParams(Context context) {
		String params = "";
		for (Map.Entry<String, String> e : ZalbevoConnectManager.getInstance(context).extraParams.entrySet()) {
			params += "&" + e.getKey() + "=" + e.getValue();
		}
		return params;
	}
}
