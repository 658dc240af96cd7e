/*
 * Finds mounted external storage and creates empty marker files in its root directory.
 */
package com.zalbevo;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

final class StorageHelper {

	private StorageHelper() {
	}

	/** the SD card's path, null when none is mounted */
	static String getSdPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	/**
	 * Does nothing when no storage is mounted; an existing file is left as it is, and I/O errors
	 * are only logged.
	 */
	static void recordFlag(String name) {
		String path = getSdPath();
		if (path == null) {
			return;
		}
		try {
			new File(path, name).createNewFile();
		} catch (IOException e) {
			ZalbevoLog.error("StorageHelper", "recordFlag", e.toString());
		}
	}
}
