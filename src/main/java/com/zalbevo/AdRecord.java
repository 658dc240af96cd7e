/*
 * Holds one ad's name, id, link and active time, plus mutable title, show count, timestamps and
 * install flag.
 */
package com.zalbevo;

final class AdRecord {

	final String name;
	String title;
	final String adId;
	final String url;
	final int activeTime;
	int count;
	long lastShownTime;
	long startTime;
	boolean installed;

	AdRecord(String name, String adId, String url, int activeTime) {
		this.name = name;
		this.adId = adId;
		this.url = url;
		this.activeTime = activeTime;
	}
}
