/*
 * Downloads an update APK on a new thread and then opens the system installer on the file. The
 * file goes to download/ under mounted external storage, or to the app's own files when none is
 * mounted. Its name is the URL's last path segment, so ".../download/update-2.apk" is saved as
 * update-2.apk.
 */
package com.zalbevo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

final class MethodUtils {

	private MethodUtils() {
	}

	/**
	 * Downloads the update at url and asks the package installer to install it.
	 */
	static void checkUpdate(final Context context, final String url) {
		// With no URL, no thread is started.
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// lastIndexOf returns -1 when the URL has no '/', and adding 1 then keeps the
					// whole URL as the name.
					String name = url.substring(url.lastIndexOf('/') + 1);
					String path = StorageHelper.getSdPath();
					File file;
					OutputStream out;
					if (path == null) {
						out = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
						file = context.getFileStreamPath(name);
					} else {
						File dir = new File(path + "/download");
						dir.mkdirs();
						file = new File(dir, name);
						out = new FileOutputStream(file);
					}
					InputStream in = new URL(url).openStream();
					byte[] buf = new byte[1024];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					in.close();
					out.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// NEW_TASK is required because the context passed in need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					ZalbevoLog.error("MethodUtils", "checkUpdate", e.toString());
				}
			}
		}).start();
	}
}
