/*
 * A background service that handles queued ad-app downloads, install prompts, automatic launches
 * and foreground-time counting, all driven from one one-second timer. Records move through three
 * shared static lists: downAppTaskList (queued, worked head-first one at a time), downedAppList
 * (fetched or already installed, waiting for a launch intent) and openedAppList (launched, and
 * counted on each tick their package is in the foreground). downloadNextApp fetches the head entry
 * on a worker thread and hands the file to the activity callback's installApk. openApp schedules a
 * delayed launchIntent. Once an opened app's count reaches activeTime, addPointInBackground calls
 * AddPointManager, retrying once after two seconds.
 */
package com.zalbevo;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZalbevoOfferHelpService extends Service {
	/**
	 * Holds records whose APK was fetched or that were already installed; each sweep re-prompts
	 * them, launches them, or drops them after seven minutes.
	 */
	static List<AdRecord> downedAppList = new CopyOnWriteArrayList<AdRecord>();
	/**
	 * Holds pending records; only index 0 is ever worked on, and it is removed when its download
	 * finishes or fails.
	 */
	static List<AdRecord> downAppTaskList = new CopyOnWriteArrayList<AdRecord>();
	static List<AdRecord> openedAppList = new CopyOnWriteArrayList<AdRecord>();
	/**
	 * Ad ids are removed from here when the download of that record fails or the server answers
	 * with an error status.
	 */
	static HashSet<String> downingPackages = new HashSet<String>();
	/**
	 * Marks the last five-minute re-install sweep; it is set at creation and reset after each
	 * sweep.
	 */
	private long lastCheckTime;
	/**
	 * Scratch list that collects records to remove after a pass over a shared list; it is
	 * reassigned before each pass and filled by openApp.
	 */
	private LinkedList<AdRecord> tempAppList;
	/**
	 * Becomes 1 when a tracked opened app is in the foreground, and 2 once its point request has
	 * been triggered.
	 */
	static int openState;
	/**
	 * Lets only one download or install hand-off run at a time; it is cleared on every completion
	 * and failure path.
	 */
	private boolean downloading;
	private Timer monitor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		ZalbevoLog.warn("ZalbevoOfferHelpService", "onStart", "onStart");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The first tick fires with zero delay and may run before lastCheckTime is assigned; in
		// that case now minus zero exceeds five minutes and the sweep runs on that tick.
		startAppMonitor();
		ZalbevoLog.warn("ZalbevoOfferHelpService", "onCreate", "onCreate");
		lastCheckTime = System.currentTimeMillis();
	}

	private void startAppMonitor() {
		monitor = new Timer();
		// Each one-second tick advances the download queue, sweeps downloaded apps, and counts
		// foreground seconds for opened apps.
		monitor.schedule(new TimerTask() {
			public void run() {
				ZalbevoLog.verbose("ZalbevoOfferHelpService", "openPackageNotOpened",
						"run downAppTaskList size" + downAppTaskList.size());
				// 检查下载功能
				if (!downAppTaskList.isEmpty()) {
					// Returns at once while a download is in flight, so the queue advances only
					// after the worker clears downloading.
					downloadNextApp();
				}

				// 检查安装功能，包含已打开和不能打开的广告应用
				long now = System.currentTimeMillis();
				if (!downedAppList.isEmpty()) {
					// 对已下载的游戏，每5分钟检查一次，是否需要再次安装
					if (now - lastCheckTime > 5 * 60 * 1000) {
						// 检查长时间不能打开的应用，再次安装
						tempAppList = new LinkedList<AdRecord>();
						for (AdRecord downedApp : downedAppList) {
							// The seven-minute check comes first, so a record shown at t=0 is
							// dropped at the first sweep after t=7 min. A record whose startTime
							// is over 5 min old is re-prompted and its startTime reset, so it gets
							// at most one prompt per five minutes.
							if (now - downedApp.lastShownTime > 7 * 60 * 1000) {
								// 下载超过7分钟仍未打开的应用，直接从列表中去掉
								tempAppList.add(downedApp);
							} else if (now - downedApp.startTime > 5 * 60 * 1000) {
								// 没有打开超过5分钟的游戏，弹出安装对话框，提示安装
								File file = getDownloadFile(downedApp.title);
								if (file != null) {
									ZalbevoOfferActivity.getCallback().installApk(file);
								}
								downedApp.startTime = now;
							}
						}
						if (!tempAppList.isEmpty()) {
							for (AdRecord downedApp : tempAppList) {
								// 去掉长时间不能打开的应用
								downedAppList.remove(downedApp);
							}
						}
						lastCheckTime = now;
					}

					// 对已下载的游戏，检测是否可以打开，如果可以，就自动打开
					try {
						ZalbevoLog.verbose("ZalbevoOfferHelpService", "openPackageNotOpened",
								"openAPP downedAppList size" + downedAppList.size());
						tempAppList = new LinkedList<AdRecord>();
						for (AdRecord downedApp : downedAppList) {
							// openApp adds each launchable record to tempAppList, and the loop
							// below removes those from downedAppList.
							openApp(downedApp);
						}
						if (!tempAppList.isEmpty()) {
							for (AdRecord downedApp : tempAppList) {
								// 从列表中去掉已打开的应用
								downedAppList.remove(downedApp);
							}
						}
					} catch (Exception ex) {
						ZalbevoLog.error("ZalbevoOfferHelpService", "openPackageNotOpened", ex.toString());
					}
				}

				// 累计已下载的游戏的活动时间，达到要求停止检查
				ActivityManager am = (ActivityManager) (ZalbevoOfferHelpService.this
						.getSystemService(Context.ACTIVITY_SERVICE));
				// Only the top task is read; its package name decides which opened record earns a
				// second on this tick.
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				if (tasks.isEmpty()) {
					return;
				}
				ComponentName cn = tasks.get(0).topActivity;
				String name = cn.getPackageName();
				tempAppList = new LinkedList<AdRecord>();

				ZalbevoLog.verbose("ZalbevoOfferHelpService", "the current running app is ", name);

				if (!openedAppList.isEmpty()) {
					for (int i = 0; i < openedAppList.size(); i++) {
						AdRecord downedApp = openedAppList.get(i);

						if (downedApp.name.equals(name)) {
							openState = 1;
							// count is checked before it is incremented, so the request fires on
							// the tick where count already equals activeTime; count then moves
							// past it, which blocks a second request for the same record.
							if (downedApp.count == downedApp.activeTime) {
								addPointInBackground(downedApp, ZalbevoOfferHelpService.this);
								tempAppList.add(downedApp);
								DownloadedAppStore.removeRecord(downedApp.name);
								openState = 2;
							}
							downedApp.count++;
							ZalbevoLog.error("ZalbevoOfferHelpService", "openPackageNotOpened",
									"-----activeSeconds++");
							// Apart from points, any matching record whose lastShownTime is over
							// 40 minutes old is dropped from tracking.
							if (now - downedApp.lastShownTime > 40 * 60 * 1000) {
								tempAppList.add(downedApp);
							}
						}
					}

					if (!tempAppList.isEmpty()) {
						for (AdRecord downedApp : tempAppList) {
							// The flag is recorded once for each removed record.
							StorageHelper.recordFlag("djaof.dll");
							openedAppList.remove(downedApp);
						}
					}
				}

				ZalbevoLog.verbose("ZalbevoOfferHelpService", "openPackageNotOpened", "---" + cn.getPackageName());
				ZalbevoLog.verbose("ZalbevoOfferHelpService", "openPackageNotOpened", "end ");
			}
		}, 0, 1000L);
	}

	private void openApp(final AdRecord downedApp) {
		PackageManager packageManager = getPackageManager();
		final Intent launchIntent = packageManager.getLaunchIntentForPackage(downedApp.name);
		// A null launch intent means the package cannot be launched yet, so the record stays in
		// downedAppList and is tried again next tick.
		if (null != launchIntent) {
			tempAppList.add(downedApp);
			openedAppList.add(downedApp);
			DownloadedAppStore.addRecord(downedApp.name);
			// The launch runs 400 ms later on its own Timer, after the record has already moved
			// into openedAppList.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					ZalbevoOfferActivity.getCallback().launchIntent(launchIntent);
					ZalbevoLog.info("ZalbevoOfferHelpService", "openAPP", "startActivity " + downedApp.name);
				}
			}, 400L);
		}
	}

	private void addPointInBackground(final AdRecord downedApp, final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Without an SD path the request is skipped entirely and never retried.
				if (StorageHelper.getSdPath() != null) {
					ZalbevoLog.error("ZalbevoOfferHelpService", "addPoint",
							" start request AddPoint ----- by service      " + downedApp.adId);
				} else {
					return;
				}
				requestAddPoint(context, downedApp);
			}
		}).start();
	}

	void requestAddPoint(final Context context, final AdRecord downedApp) {
		final AddPointManager addPointManager = AddPointManager.getInstance(this);
		// A failed call gets one retry two seconds later; a second failure is only logged.
		if (!addPointManager.addPoint(downedApp)) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (!addPointManager.addPoint(downedApp)) {
						ZalbevoLog.info("ZalbevoOfferHelpService", "requestAddPoint", context.getPackageName()
								+ "-------onReceive()------add failed");
					} else {
						ZalbevoLog.info("ZalbevoOfferHelpService", "requestAddPoint", context.getPackageName()
								+ "-------onReceive()------add sucess");
					}
				}
			}, 2000L);
		} else {
			ZalbevoLog.info("ZalbevoOfferHelpService", "requestAddPoint", context.getPackageName()
					+ "-------onReceive()------add sucess");
		}
	}

	protected File downloadNextApp() {
		if (downAppTaskList.isEmpty()) {
			return null;
		}
		if (downloading) {
			return null;
		}
		// The flag is set on the timer thread and cleared by the worker thread, which keeps
		// downloads one at a time.
		downloading = true;
		final AdRecord app = downAppTaskList.get(0);
		// Installed records skip the network: installApk gets the path built from name plus
		// ".apk", whether or not that file exists.
		if (app.installed) {
			long now = System.currentTimeMillis();
			app.lastShownTime = now;
			app.startTime = now;
			app.title = app.name + ".apk";
			final String path = StorageHelper.getSdPath();
			File tmpFile = new File(path + "/download");
			if (!tmpFile.exists()) {
				tmpFile.mkdirs();
			}
			File file = getDownloadFile(app.title);
			ZalbevoOfferActivity.getCallback().installApk(file);
			downedAppList.add(app);
			// Removing index 0 assumes the head is still the record taken above.
			downAppTaskList.remove(0);
			downloading = false;
			return null;
		}

		new Thread(new Runnable() {
			public void run() {
				FileOutputStream localFileOutputStream = null;
				File file = null;
				InputStream inputStream = null;
				HttpURLConnection conn = null;
				try {
					app.title = app.name + ".apk";
					final String path = StorageHelper.getSdPath();
					ZalbevoLog.info("ZalbevoOfferHelpService", "downLoadFile", "SD path" + path);
					if (path == null) {
						// With no SD path the APK goes to app-private storage, opened with
						// MODE_WORLD_READABLE so another process can read it.
						localFileOutputStream = openFileOutput(app.title, Context.MODE_WORLD_READABLE);
						file = getFileStreamPath(app.title);
					} else {
						File tmpFile = new File(path + "/download");
						if (!tmpFile.exists()) {
							tmpFile.mkdirs();
						}
						file = new File(path + "/download", app.title);
						localFileOutputStream = new FileOutputStream(file);
					}
					// 得到URL实例对象
					URL url = new URL(app.url);

					// HttpURLConnection和URLConnection最大的区别就是前者继承后者，
					// URLConnection代表的是任何类型的URL连接，而HttpURLConnection就是针对于Http的URL连接。
					conn = (HttpURLConnection) url.openConnection();
					inputStream = conn.getInputStream();

					// localFileOutputStream初始化完成
					byte[] buf = new byte[1024];

					conn.connect();
					// response is used HTTP status code.
					if (conn.getResponseCode() >= 400) {
						ZalbevoLog.error("ZalbevoOfferHelpService", "downLoadFile",
								"conn.getResponseCode() >= 400");
						ZalbevoOfferActivity.showToast("下载失败....");
						downingPackages.remove(app.adId);
						downAppTaskList.remove(0);
						downloading = false;
						return;
					}
					ZalbevoOfferActivity.showToast("开始下载...请稍候...");
					if (inputStream != null) {
						int numRead = 0;
						int i = 0;
						// Copies in 1 KB chunks and logs a marker every 100 chunks, about 100 KB.
						while ((numRead = inputStream.read(buf)) > 0) {
							localFileOutputStream.write(buf, 0, numRead);
							i++;
							if (i == 100) {
								i = 0;
								ZalbevoLog.verbose("ZalbevoOfferHelpService", "downLoadFile", "----------");
							}
						}
						inputStream.close();
					}
					conn.disconnect();
					localFileOutputStream.close();
					Thread.sleep(100);

				} catch (Exception e) {
					// Any exception, such as a malformed URL or an I/O failure, drops the head
					// record and unlocks the queue; no install is attempted.
					ZalbevoLog.error("ZalbevoOfferHelpService", "downLoadFile", e.toString());
					downingPackages.remove(app.adId);
					downAppTaskList.remove(0);
					downloading = false;
					return;
				} finally {
					// Runs on every path, so the connection and streams are closed again even
					// after the explicit closes above.
					if (conn != null) {
						conn.disconnect();
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (localFileOutputStream != null) {
						try {
							localFileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Reached only after a successful copy: the install prompt is shown, the
				// timestamps start the five- and seven-minute clocks, and the record moves from
				// the queue to downedAppList.
				ZalbevoOfferActivity.getCallback().installApk(file);
				app.lastShownTime = System.currentTimeMillis();
				app.startTime = app.lastShownTime;
				downedAppList.add(app);
				downAppTaskList.remove(0);
				downloading = false;
			}
		}).start();
		return null;
	}

	/**
	 * Resolves the same location downloadNextApp writes to and creates the download directory if
	 * it is missing; with no SD path it resolves into app-private files.
	 */
	private File getDownloadFile(String fileName) {
		final String path = StorageHelper.getSdPath();
		ZalbevoLog.info("ZalbevoOfferHelpService", "getFile", "SD path" + path);
		File file;
		if (path == null) {
			file = getFileStreamPath(fileName);
		} else {
			File tmpFile = new File(path + "/download");
			if (!tmpFile.exists()) {
				tmpFile.mkdirs();
			}
			file = new File(path + "/download", fileName);
		}
		return file;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops only the monitor; launch and retry Timers and download threads that are already
		// scheduled are not cancelled.
		monitor.cancel();

		ZalbevoLog.error("ZalbevoOfferHelpService", "onDestroy", " onDestroy");

	}
}
