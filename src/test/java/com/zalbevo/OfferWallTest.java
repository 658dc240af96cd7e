/*
 * Tests the offer wall activity and ZalbevoOfferHelpService end to end against the local server
 * that StandIn starts. Each test begins with the page loaded by the wall that showOffers starts.
 * The service's static lists are cleared and external storage is mounted first, because that state
 * outlives a single test in the JVM. Offer downloads are triggered through the WebView's
 * DownloadListener, and the service is built from the intent the wall started. The service's Timer
 * thread is found by comparing live threads, so @After can wait for it to end, and onTop sets the
 * top running task the monitor sees.
 */
package com.zalbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The offer wall as showOffers() starts it, and the service as the wall starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    /**
     * Toast texts the tests look for; showedToast compares them exactly, spaces included.
     */
    private static final String QUEUED = "已加入下载队列...请稍候...";
    private static final String NOT_DONE = "  试 用 未 完 成 !  点 击 继 续";
    /**
     * MIME type that both tapped links and the installer intent use.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private String server;
    private Activity app;
    private ActivityController<ZalbevoOfferActivity> wallController;
    private ZalbevoOfferActivity wall;
    private WebView webView;
    private ServiceController<ZalbevoOfferHelpService> service;
    /**
     * The service's Timer thread, found by startService, which is joined when the service is
     * destroyed.
     */
    private Thread monitor;

    @Before
    public void showOffers() throws Exception {
        server = StandIn.start();
        // These lists and openState are static, so earlier tests in the JVM would otherwise leave
        // entries behind.
        ZalbevoOfferHelpService.downAppTaskList.clear();
        ZalbevoOfferHelpService.downedAppList.clear();
        ZalbevoOfferHelpService.openedAppList.clear();
        ZalbevoOfferHelpService.downingPackages.clear();
        ZalbevoOfferHelpService.openState = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // The host app starts as the top task; tests change this with onTop.
        onTop(app.getPackageName());
        Zalbevo.initZalbevoContext(app);
        Zalbevo.showOffers();
        wallController = Robolectric.buildActivity(ZalbevoOfferActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        wall = wallController.get();
        ViewGroup content = wall.findViewById(android.R.id.content);
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Pages are loaded through the main looper, so this waits by idling it until a URL was
        // loaded.
        StandIn.await("the wall's page", () -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @After
    public void stopTheService() throws InterruptedException {
        if (service != null) {
            service.destroy();
            monitor.join(5000);
        }
    }

    private void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        // The task list becomes just this one task, with packageName.Main as its top activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /** a tap on an offer's download link */
    private void tap(String base, String pack, String adId, int activeTime) {
        // For example, tap(server, "com.example.puzzle", "101", 3) opens server +
        // "download/com.example.puzzle.apk?pack_name=com.example.puzzle&ad_id=101&active_time=3".
        tap(base + "download/" + pack + ".apk?pack_name=" + pack + "&ad_id=" + adId + "&active_time=" + activeTime);
    }

    private void tap(String link) {
        // The reset lets showedToast see only the toasts this tap caused.
        ShadowToast.reset();
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "", "", APK, 0);
        // Runs what the download listener posted to the main thread, such as its toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the service, as the wall started it (the first time in this process), with its monitor */
    private void startService() {
        // Threads alive before create, so that the one new thread named "Timer…" afterwards,
        // java.util.Timer's default name, is the monitor.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        service = Robolectric.buildService(ZalbevoOfferHelpService.class, shadowOf(wall).getNextStartedService()).create();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                monitor = thread;
            }
        }
    }

    private Intent awaitStarted(String what) {
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda, which cannot assign a local
        // variable.
        StandIn.await(what, () -> (started[0] = shadowOf(wall).getNextStartedActivity()) != null);
        return started[0];
    }

    private void restartWall() {
        ShadowToast.reset();
        // Takes the wall back to the front through pause, stop, restart, start and resume, as
        // returning to it would.
        wallController.pause().stop().restart().start().resume();
    }

    @Test
    public void wallLoadsTheOffersWithTheAppAndDeviceIds() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        String deviceId = ZalbevoConnectManager.getInstance(app).deviceId;
        assertTrue(url, url.startsWith(server + "offers?device_id=" + deviceId + "&"));
        assertTrue(url, url.contains("&app_id=sample_app_id&"));
        assertTrue(url, url.contains("&publisher_user_id=" + deviceId));

        // the page is loaded on the main thread, the only one a WebView takes calls from
        webView.loadUrl("about:blank");
        // Asking to show the offers again must reload the same URL over about:blank.
        ZalbevoConnectManager.getInstance(app).showOffersForCurrentUser(webView, wall);
        // Half a second later the URL is still about:blank, so the load was posted to the main
        // looper and not done in place; idling then runs it.
        Thread.sleep(500);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void wallLinksDialAndReturn() {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "wtai://wp/mc;10086"));
        assertEquals("tel:10086", shadowOf(wall).getNextStartedActivity().getData().toString());
        assertFalse(wall.isFinishing());
        // The zalbevo:return link is handled in the same way and finishes the wall.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "zalbevo:return"));
        assertTrue(wall.isFinishing());
    }

    @Test
    public void downloadLinkIsFetchedToTheSdCardAndTheInstallerAsked() throws Exception {
        tap(server + "download/com.example.puzzle.apk?pack_name=com.example.puzzle&ad_id=101&active_time=3&from_wall");
        assertTrue(ShadowToast.showedToast(QUEUED));
        startService();
        Intent install = awaitStarted("the installer");
        File file = new File(Environment.getExternalStorageDirectory(), "download/com.example.puzzle.apk");
        assertEquals(APK, install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        // The file holds the body the server sent for that path, saved under download/ on external
        // storage.
        assertEquals("stand-in file /download/com.example.puzzle.apk", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void secondTapIsNotQueuedButAFailedDownloadCanBeQueuedAgain() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a free port with nothing listening, so
        // the download there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String nowhere = "http://localhost:" + closedPort + "/";
        tap(nowhere, "com.example.reader", "102", 10);
        assertTrue(ShadowToast.showedToast(QUEUED));
        tap(nowhere, "com.example.reader", "102", 10);
        // A second tap on the same offer shows no queued toast, and the task list still holds a
        // single entry.
        assertFalse(ShadowToast.showedToast(QUEUED));
        assertEquals(1, ZalbevoOfferHelpService.downAppTaskList.size());

        startService();
        // Once the download has failed, the task is gone and ad id 102 has left downingPackages.
        StandIn.await("the failed download", () -> ZalbevoOfferHelpService.downAppTaskList.isEmpty()
                && !ZalbevoOfferHelpService.downingPackages.contains("102"));
        tap(nowhere, "com.example.reader", "102", 10);
        // After that failure, the same link can be queued again.
        assertTrue(ShadowToast.showedToast(QUEUED));
    }

    @Test
    public void monitorGoesOnWithNoTaskOnTopAndStopsWithTheService() throws Exception {
        // With an empty task list, the monitor's tick finds no task on top and must keep running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        startService();
        Thread.sleep(500); // the monitor's first tick finds no task on top
        tap(server, "com.example.puzzle", "101", 3);
        awaitStarted("the installer");
        service.destroy();
        service = null;
        // Destroying the service must end the Timer thread, which is checked after a join of up to
        // 5 s.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    @Test
    public void trialOnTopIsCreditedAfterActiveTime() {
        // Both balances are read first, because the server keeps them across tests; the credit is
        // then checked as a rise of 50.
        long balance = StandIn.balance(false);
        long adAccount = StandIn.balance(true);
        tap(server, "com.example.puzzle", "101", 3);
        startService();
        awaitStarted("the installer");

        // Registers a launcher activity for the package, so the service can resolve the installed
        // app and open it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.puzzle");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.puzzle";
        launcher.activityInfo.name = "com.example.puzzle.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
        assertEquals("com.example.puzzle", awaitStarted("the app opened").getComponent().getPackageName());

        // With the offer app as the top task, the monitor counts the trial, and openState becomes
        // 1.
        onTop("com.example.puzzle");
        StandIn.await("the trial counted", () -> ZalbevoOfferHelpService.openState == 1);
        restartWall();
        // Returning to the wall before the trial is credited shows the not-done toast.
        assertTrue(ShadowToast.showedToast(NOT_DONE));

        // Once the credit has arrived, both accounts have risen by 50 and the app has left
        // DownloadedAppStore's names, so going back to the wall no longer shows the toast.
        StandIn.await("the credit", () -> StandIn.balance(true) == adAccount + 50);
        assertEquals(balance + 50, StandIn.balance(false));
        assertFalse(DownloadedAppStore.getAppNames().contains("com.example.puzzle"));
        restartWall();
        assertFalse(ShadowToast.showedToast(NOT_DONE));
    }
}
