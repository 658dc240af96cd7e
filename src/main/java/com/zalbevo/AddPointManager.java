/*
 * Reports a finished offer trial to the server's add-point address and says whether the server
 * accepted it. One shared instance keeps the first Context it is given and uses it to reach
 * ZalbevoConnectManager's base parameters, device id and HTTP client.
 */
package com.zalbevo;

import android.content.Context;

/**
 * Asks the server to credit an offer's points once its trial is done.
 */
final class AddPointManager {

	private static AddPointManager instance = null;
	private final Context context;

	private AddPointManager(Context context) {
		this.context = context;
	}

	static synchronized AddPointManager getInstance(Context context) {
		// The instance is created once, so later calls get it back whatever Context they pass.
		if (instance == null) {
			instance = new AddPointManager(context);
		}
		return instance;
	}

	boolean addPoint(AdRecord ad) {
		ZalbevoConnectManager manager = ZalbevoConnectManager.getInstance(context);
		String params = manager.baseParams + "&ad_id=" + ad.adId + "&pack_name=" + ad.name
				+ ReportHelper.getDeviceParams(manager.deviceId);
		String result = manager.httpClient.request(ServerUrls.ADD_POINT_URL, params);
		ZalbevoLog.info("AddPointManager", "addPoint", ad.adId + ": " + result);
		// Success means only that the JSON field status equals "1"; any other value counts as a
		// failure.
		return "1".equals(manager.optValueFromJson(result, "status"));
	}
}
