/*
 * Lets a download step hand back either an intent to launch or an APK file to install.
 */
package com.zalbevo;

import android.content.Intent;

import java.io.File;

interface DownloadCallback {

	void launchIntent(Intent intent);

	void installApk(File file);
}
