/*
 * Shows the offer wall in a full-screen WebView built in code. On the first launch in a process,
 * it checks six manifest permissions and closes with a toast if any is missing. It then starts a
 * background sendParams call, loads the offers through ZalbevoConnectManager, and reloads them on
 * every restart. Custom URLs close the activity or open the dialer. A download started by the page
 * either launches the already installed app or becomes an AdRecord on ZalbevoOfferHelpService's
 * static lists, and that service is started at most once. Static fields let other classes show
 * toasts and launch intents through the latest instance.
 */
package com.zalbevo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

/**
 * Displays the offer wall inside of a web view.
 */
public final class ZalbevoOfferActivity extends Activity {
    
    private ZalbevoConnectManager apiClient = null;
    private WebView webView = null;
    private ProgressBar progressBar;
    private RelativeLayout rootLayout = null;
    /**
     * Points to the most recently created instance. toastHandler, installApk and the download
     * listener all use it.
     */
    static Activity activity;
    private final String telPrefix = "wtai://wp/mc;";
    /**
     * Static and cleared before the check, so the permission check runs once per process, even
     * when that first check fails and the activity finishes.
     */
    private static boolean firstLaunch = true;
    /**
     * Replaced on every onCreate. Through getCallback, other classes reach this instance's
     * launchIntent and installApk.
     */
    private static DownloadCallback callback;
    /**
     * Static, so the helper service is started from the download listener at most once per
     * process.
     */
    private static boolean helperStarted = false;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        
        if (firstLaunch) {
            firstLaunch = false;
            boolean allGranted = true;
            if (getPackageManager().checkPermission(
                    "android.permission.INTERNET", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            if (getPackageManager().checkPermission(
                    "android.permission.READ_PHONE_STATE", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            if (getPackageManager().checkPermission(
                    "android.permission.ACCESS_NETWORK_STATE", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            if (getPackageManager().checkPermission(
                    "android.permission.READ_LOGS", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            
            if (getPackageManager().checkPermission(
                    "android.permission.GET_TASKS", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            if (getPackageManager().checkPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            
            // Any missing permission ends the activity before the layout is built, so webView
            // stays null.
            if (allGranted == false) {
                showToast("Zalbevo SDK 提醒您：\nAndroidManifest.xml里面权限设置不全"+
                        "\n\n请您查看最新的文档!");
                finish();
                return;
            }
            
        }
        
        apiClient = ZalbevoConnectManager.getInstance(activity);
        // sendParams runs on a separate thread that is never joined, concurrently with the page
        // load below.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                apiClient.sendParams();
                
            }
        }).start();
        
        // Must run before report and showOffersForCurrentUser, because both use the webView it
        // creates.
        createLayout();
        ReportHelper.report(webView);
        apiClient.showOffersForCurrentUser(webView,activity);
        callback = new DownloadCallback() {
            
            @Override
            public void launchIntent(Intent i) {
                ZalbevoOfferActivity.this.launchIntent(i);
                
            }
            
            @Override
            public void installApk(File file) {
                ZalbevoOfferActivity.this.installApk(file);
                
            }
        };
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Each restart re-reports and reloads the offer page. An openState of 1 on the helper
        // service adds a reminder toast.
        ReportHelper.report(webView);
        apiClient.showOffersForCurrentUser(webView,activity);
        if(ZalbevoOfferHelpService.openState == 1){
            Toast.makeText(this,"  试 用 未 完 成 !  点 击 继 续", Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Stacks a centered large ProgressBar over a WebView that fills the parent, then wires the URL
     * and download handling.
     */
    RelativeLayout createLayout() {
        rootLayout = new RelativeLayout(activity);
        rootLayout.setVisibility(View.VISIBLE);
        
        webView = new WebView(activity);
        ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        
        rootLayout.addView(webView, webViewParams);
        
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        
        rootLayout.addView(progressBar);
        
        setContentView(rootLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        WebSettings webSettings = webView.getSettings();
        // 设置WebView属性,运行执行js脚本  
        webSettings.setJavaScriptEnabled(true);
        // 设置可以访问文件  
        webSettings.setAllowFileAccess(true);  
        // 设置支持缩放  
        webSettings.setBuiltInZoomControls(true);  
        
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);

        // Passing true also clears disk-cached files, so each new page load starts without cached
        // content.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "zalbevo:return" URL closes the activity instead of loading anything.
                if (url.equals("zalbevo:return")) {
                    finish();
                    return true;
                }
                if (url.startsWith(telPrefix)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
                            + url.substring(telPrefix.length())));
                    startActivity(i);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            
            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The return URL is checked again when a load starts, so it also closes the
                // activity when loading begins without going through shouldOverrideUrlLoading.
                if(url.equals("zalbevo:return")){
                    finish();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // The WebView was added first, so the bar is raised to stay visible above it.
                progressBar.bringToFront();
            }
            
            @Override
            public final void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
            
        });
        
        webView.setDownloadListener(new DownloadListener() {
            
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                
                try {
                    ZalbevoLog.info("ZalbevoOfferActivity", "setDownloadListener", "url--"+url);
                    String sdPath = StorageHelper.getSdPath();
                    // getSdPath returns null when there is no SD card; the download is then
                    // abandoned with a toast.
                    if (sdPath == null){
                        showToast("无SD卡！");
                        return;
                    }
                    
                    //启动辅助service
                    if(helperStarted == false){
                        helperStarted = true;
                        Intent helpService = new Intent(ZalbevoOfferActivity.this,ZalbevoOfferHelpService.class);
                        startService(helpService);
                    }
                    HashMap<String, String> urlParams = parseUrlParams(url);
                    // A URL without pack_name is ignored. ad_id and active_time are optional.
                    String packName = urlParams.get("pack_name");
                    if (packName == null) {//链接未带应用包名
                        return;
                    }
                    String adId = urlParams.get("ad_id");
                    String active_time = urlParams.get("active_time");
                    // active_time falls back to 0 when it is absent or not a valid integer.
                    int activeTime = 0;
                    if (active_time != null){
                        try {
                            activeTime = Integer.parseInt(active_time);
                        } catch (NumberFormatException e) {
                            activeTime = 0;
                        }
                    }
                    PackageManager pm = activity.getPackageManager();
                    // A non-null launch intent means the package is installed and has a launcher
                    // activity.
                    Intent launchIntent =pm.getLaunchIntentForPackage(packName);
                    if(launchIntent != null){
                        // For a package already in DownloadedAppStore, it is added to
                        // openedAppList (at most once per name) and to the store, and then
                        // launched instead of downloaded.
                        if(DownloadedAppStore.getAppNames().contains(packName)){
                            AdRecord ar = new AdRecord(packName, adId, url, activeTime);
                            ar.lastShownTime = System.currentTimeMillis();
                            int listContains = 0;
                            for(AdRecord adr:ZalbevoOfferHelpService.openedAppList){//判断openedAppList是否已包含此项
                                if(adr.name.equals(ar.name)){
                                    listContains++;
                                }
                            }
                            if(listContains <=0){
                                ZalbevoOfferHelpService.openedAppList.add(ar);//加入已打开列表
                                DownloadedAppStore.addRecord(ar.name);
                            }
                            
                            activity.startActivity(launchIntent);
                            ZalbevoLog.error("ZalbevoOfferActivity", "setDownloadListener", "12-18 ZalbevoURLConnection.getFailedAppList().contains(packName)");
                            return;
                        }else{
                            if(ZalbevoOfferHelpService.openedAppList.contains(packName)){//已打开
                                activity.startActivity(launchIntent);
                                return;
                            }
                        }
                    }
                    // Downloads are de-duplicated by ad_id. A new one is recorded in
                    // downingPackages and queued as an AdRecord on downAppTaskList for the helper
                    // service.
                    if(ZalbevoOfferHelpService.downingPackages.contains(adId)){//已经在任务中或已下载完成
                        showToast("已加入下载任务中或已下载完成！");
                        return;
                    }else {
                        ZalbevoOfferHelpService.downingPackages.add(adId);
                        AdRecord ar = new AdRecord(packName, adId, url, activeTime);
                        showToast("已加入下载队列...请稍候...");
                        ZalbevoOfferHelpService.downAppTaskList.add(ar);
                    }
                } catch (Exception e) {
                }
            }
        });
        return rootLayout;
    }
    /**
     * Everything after the first "?" is parsed; with no "?", indexOf gives -1 and the whole URL is
     * parsed. Example: "x?pack_name=a&ad_id=7&f" maps pack_name=a, ad_id=7, f="". Values are not
     * URL-decoded, only the text before a second "=" is kept, and a repeated key keeps its last
     * value.
     */
    private static HashMap<String,String> parseUrlParams(String url){
        String kvString = url.substring(url.indexOf("?")+"?".length());
        String[] kvStringArray = kvString.split("&");
        HashMap<String,String> map = new HashMap<String, String>(20);
        for(String item:kvStringArray){
            String[] kv = item.split("=");
            map.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return map;
    }

    protected void onResume() {
        super.onResume();
        // Paired with disablePlatformNotifications in onStop, so these notifications are on only
        // while the activity is between resume and stop.
        WebView.enablePlatformNotifications();
    }
    
    protected void launchIntent(Intent intent) {
        startActivity(intent);
    }
    
    private void installApk(File file) {
        // The install request goes through the static activity as an ACTION_VIEW with the APK MIME
        // type.
        showToast("请安装!");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
    
    /**
     * Created at class initialization, so it is bound to the looper of the thread that first loads
     * this class. showToast therefore posts to that thread from wherever it is called.
     */
    private static Handler toastHandler = new Handler(){
 
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            // Only messages with what 7, the value showToast uses, are handled; any other message
            // is ignored.
            case 7:
                Toast.makeText(activity,msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    static void showToast(String text){
        Bundle data = new Bundle();
        data.putString("toast", text);
        Message msg = new Message();
        msg.setData(data);
        msg.what = 7;
        // A zero delay still queues the message, so the toast appears after the caller returns
        // rather than during the call.
        toastHandler.sendMessageDelayed(msg, 0);
    }
    
    protected void onStop() {
        super.onStop();
        WebView.disablePlatformNotifications();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            ZalbevoLog.warn("ZalbevoOfferActivity", "checkProperties",getPackageName()+" onDestroy");
            // webView is null when onCreate finished early on missing permissions.
            if (webView !=null){
                webView.clearCache(true);
                webView.destroyDrawingCache();
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Returns null before any instance has been created; after that, it returns the callback of
     * the most recent instance.
     */
    static DownloadCallback getCallback() {
        return callback;
    }
    
}
