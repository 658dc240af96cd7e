/*
 * Gathers app, device and screen data once into a query string, then uses it for offer-wall pages
 * and for point, ad-account, update and online-parameter requests. A single instance, made through
 * getInstance, fills its fields in initMetaData before the constructor joins them into baseParams,
 * so every later request reuses that one snapshot. Asynchronous calls do the HTTP request on a new
 * thread, write the outcome into shared fields such as lastResult, lastAmount and currencyName,
 * and then post a Runnable to handler that reads those fields and calls the listener. Each such
 * call first sends urlParams through ReportHelper.send.
 */
package com.zalbevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ZalbevoConnectManager {

	private Context context = null;
	DownloadedAppStore httpClient = null;

	/**
	 * Resolved once in initMetaData and then reused as the offer-wall user id and as the argument
	 * to ReportHelper.getDeviceParams.
	 */
	String deviceId = "";
	private String deviceName = "";
	private String osType = "";
	private String osVersion = "";
	private String countryCode = "";
	private String language = "";
	private String appId = "";
	private String appVersion = "";
	private int appVersionCode = 1;
	private String libraryVersion = "";
	private String screenDensity = "";
	private String screenLayoutSize = "";

	private String screenWidth = "";
	private String screenHeight = "";

	private String clientPackage = "";

	/**
	 * Built once in the constructor and never rebuilt, so later changes to locale or screen do not
	 * reach requests.
	 */
	String baseParams = "";
	private String installReferral = "";

	/**
	 * baseParams plus the stored install referral when there is one; only sendParams uses it,
	 * while the request methods start from baseParams.
	 */
	String urlParams = "";
	Map<String, String> extraParams = new HashMap<String, String>();

	private static ZalbevoConnectManager instance = null;

	/**
	 * Lazily creates the shared instance; the Context of the first caller is kept and later
	 * Context arguments are ignored.
	 */
	static ZalbevoConnectManager getInstance(Context context) {
		if (instance == null) {
			instance = new ZalbevoConnectManager(context);
		}
		return instance;
	}

	/**
	 * The constructor runs on the caller's thread, and the field initializer for handler runs with
	 * it, so that thread's Looper is where every listener callback is later delivered.
	 */
	private ZalbevoConnectManager(Context context) {
		this.httpClient = new DownloadedAppStore();
		this.context = context;
		initMetaData();
		// Values go in as they are, without URL encoding, except deviceName, which initMetaData
		// encodes. If initMetaData returned early they are empty, giving for example
		// "app_version=&".
		baseParams += "device_id=" + deviceId + "&";
		baseParams += "device_name=" + deviceName + "&";
		baseParams += "os_type=" + osType + "&";
		baseParams += "os_version=" + osVersion + "&";
		baseParams += "country_code=" + countryCode + "&";
		baseParams += "language=" + language + "&";
		baseParams += "app_id=" + appId + "&";
		baseParams += "app_version=" + appVersion + "&";
		baseParams += "library_version=" + libraryVersion;
		// Density and layout size are added only as a pair; if reading the screen failed both stay
		// empty and the pair is left out.
		if ((screenDensity.length() > 0) && (screenLayoutSize.length() > 0)) {
			baseParams += "&";
			baseParams += "screen_density=" + screenDensity + "&";
			baseParams += "screen_layout_size=" + screenLayoutSize;
		}

		// Width and height are always appended, even when empty, which gives
		// "screen_width=&screen_height=".
		baseParams += "&";
		baseParams += "screen_width=" + screenWidth;
		baseParams += "&";
		baseParams += "screen_height="  + screenHeight;

		ZalbevoLog.info("ZalbevoConnect", "ZalbevoConnect", "URL parameters: " + baseParams);
		// The referral string is already a "key=value" fragment, so it is joined with only a
		// leading "&".
		urlParams = baseParams;
		if (!this.installReferral.equals(""))
			urlParams = urlParams + "&" + this.installReferral;
    }
    
    /**
     * Called at the start of every request method, synchronous ones included, so each request also
     * triggers a report of urlParams.
     */
    void sendParams(){
		ReportHelper.send(context, urlParams);
    }

	/** 初始化基本参数
	 *
	 */
	private void initMetaData() {
		// Reads the manifest meta-data in order: a missing APP_ID or CLIENT_PACKAGE returns at
		// once, leaving every later field at its default, for example appVersionCode 1 and
		// deviceId "".
		PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if ((applicationInfo != null) && (applicationInfo.metaData != null)) {
				// 获取APP_ID并校验
				String newId = applicationInfo.metaData.getString("ZALBEVO_APP_ID");
				// Blank check runs before trim, so an id of only spaces passes and becomes "".
				if ((newId == null) || newId.equals("")) {
					ZalbevoLog.error("ZalbevoConnect", "initMetaData", "APP_ID can't be empty.");
					return;
				}
				this.appId = newId.trim();

				// 获取clientPackage并校验
				String newClientPackage = applicationInfo.metaData.getString("ZALBEVO_CLIENT_PACKAGE");
				if ((newClientPackage == null) || newClientPackage.equals("")) {
					ZalbevoLog.error("ZalbevoConnect", "initMetaData", "CLIENT_PACKAGE is missing.");
					return;
				}
				this.clientPackage = newClientPackage;

				// 版本信息
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				this.appVersion = packageInfo.versionName;
				this.appVersionCode = packageInfo.versionCode;

				// 系统类型等
				this.osType = "android";
			    this.deviceName =  android.os.Build.MODEL;
			    // Encoded here because baseParams inserts values raw; a model name containing
			    // spaces becomes "+"-separated.
			    deviceName=URLEncoder.encode(deviceName);
			    this.osVersion = android.os.Build.VERSION.RELEASE;

			    this.countryCode = Locale.getDefault().getCountry();
			    this.language = Locale.getDefault().getLanguage();
			    this.libraryVersion = "2.5";

			    // 获取DeviceId
			    SharedPreferences prefs = context.getSharedPreferences("cjPrefrences", Context.MODE_PRIVATE);
			    // Device id priority: manifest DEVICE_ID, then the telephony id (lowercased), then
			    // Settings.Secure.ANDROID_ID, then a fixed literal, so deviceId is never null or
			    // empty after this block.
			    String newDeviceId = applicationInfo.metaData.getString("DEVICE_ID");
			    if ((newDeviceId != null) && (!newDeviceId.equals(""))) {
			    	this.deviceId = newDeviceId;
					ZalbevoLog.info("ZalbevoConnect", "initMetaData", "Using manifest device id = " + this.deviceId);
			    } else {
					boolean invalid = false;

					try {
						// 获取DeviceId
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							// Stays "" when no TelephonyManager is returned, and that empty value
							// is then rejected as invalid below.
							this.deviceId = telephonyManager.getDeviceId();
						}

						ZalbevoLog.info("ZalbevoConnect", "initMetaData", "deviceID: " + this.deviceId);
						// Device id不能为空、不能为0或者0000000000000 。
						if (this.deviceId == null) {
							invalid = true;
							ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Device id is null.");
						} else if (this.deviceId.length() == 0 || this.deviceId.equals("000000000000000") || this.deviceId.equals("0")) {
							invalid = true;
							ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Device id is empty or an emulator.");
						} else {
							// Lowercased so that a hexadecimal id always has the same form.
							this.deviceId = this.deviceId.toLowerCase();
						}
					} catch (Exception e) {
						ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Error getting deviceID. e: " + e.toString());
						// Any failure here, for example a SecurityException when permission is
						// missing, is treated as an invalid id and leads to the ANDROID_ID
						// fallback.
						this.deviceId = null;
						invalid = true;
					}

					if (invalid) {
						this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (this.deviceId == null || this.deviceId.length() == 0) {
							this.deviceId = "156498740000001";
						}
					}
				}

			    try {
			        DisplayMetrics metrics = new DisplayMetrics();
			        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			        Configuration config = context.getResources().getConfiguration();
			        screenDensity = metrics.densityDpi + "";
			        // The mask keeps only the size class, for example 2 for
			        // SCREENLAYOUT_SIZE_NORMAL.
			        screenLayoutSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";
			        screenWidth = metrics.widthPixels + "";
			        screenHeight = metrics.heightPixels + "";
		        } catch (Exception e) {
					ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Error getting screen density/dimensions/layout: " + e.toString());
		        }

			    //追踪安装
			    String referrer = prefs.getString("InstallReferral", null);
		        // An empty stored referral is treated like a missing one.
		        if ((referrer != null) && (!referrer.equals("")))
		        	this.installReferral = referrer;
			} else {
				ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package name was not found, so nothing is filled in and every field
			// keeps its default.
			ZalbevoLog.error("ZalbevoConnect", "initMetaData", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
			return;
		}
	}

	/**
	 * Returns "-1" for null input or a body without both braces, "" when parsing fails or the key
	 * is missing (the JSONException is caught before value is assigned), or else the value coerced
	 * to a string. Example: "ok {\"status\":1}" is cut to "{\"status\":1}", and key "status" gives
	 * "1".
	 */
	String getValueFromJson(String returnStr, String key) {
		String value = "";
		try {
			if ((returnStr == null) || returnStr == "" || returnStr.trim() == "") {
				value = "-1";
			} else if (returnStr.indexOf("{") == -1
					|| returnStr.indexOf("}") == -1) {
				value = "-1";
			} else {
				// Keeps everything from the first '{' to the last '}', so text the server wraps
				// around the JSON is dropped.
				returnStr = returnStr.substring(returnStr.indexOf("{"),
						returnStr.lastIndexOf("}") + 1);
				ZalbevoLog.info("ZalbevoConnect", "getValueFromJson", returnStr);
				JSONObject json = new JSONObject(returnStr);
				value = json.getString(key);
				if ((value == null) || ("".equals(value))) {
					return value;
				}
			}
		} catch (Exception e) {
			return value;
		}
		return value;
	}

	/**
	 * Same as getValueFromJson, but optString returns "" for a missing key without throwing, so ""
	 * still means a missing key or a failed parse.
	 */
	String optValueFromJson(String returnStr, String key) {
		String value = "";
		try {
			if ((returnStr == null) || returnStr == "" || returnStr.trim() == "") {
				value = "-1";
			} else if (returnStr.indexOf("{") == -1
					|| returnStr.indexOf("}") == -1) {
				value = "-1";
			} else {
				returnStr = returnStr.substring(returnStr.indexOf("{"),
						returnStr.lastIndexOf("}") + 1);
				ZalbevoLog.info("ZalbevoConnect", "optValueFromJson", returnStr);
				JSONObject json = new JSONObject(returnStr);
				value = json.optString(key);
				if ((value == null) || ("".equals(value))) {
					return value;
				}
			}
		} catch (Exception e) {
			return value;
		}
		return value;

	}

	/**
	 * 积分墙
	 *
	 * @param webView
	 * @param context
	 * @param userID
	 */
	void showOffers(final WebView webView, final Context context, String userID) {

		ZalbevoLog.info("ZalbevoConnect", "showOffers", "Showing offers (userID = " + userID + ")");

		
		// An empty type means the permission is missing or there is no active network, which sends
		// "net=".
		String networkType = getNetworkType(context);

		// Starts from baseParams, so the install referral is not sent to the offer wall.
		String urlParams = this.baseParams;

		urlParams += "&net="+networkType;
		
		urlParams += "&publisher_user_id=" + userID;
		ZalbevoLog.info("ZalbevoConnect", "showOffers", "urlParams: ["
				+ urlParams + "]");
		ZalbevoLog.info("ZalbevoConnect", "showOffers", "clientPackage: ["
				+ clientPackage + "]");

		// Only spaces are escaped; userID and the other values are otherwise placed in the URL
		// raw.
		final String url = (ServerUrls.OFFERS_URL + urlParams).replaceAll(" ", "%20");
		// The load runs through the WebView's own message queue, so showOffers can be called from
		// any thread.
		webView.post(new Runnable() {

			@Override
			public void run() {

				try {
					// Extra parameters are read when the load runs, not when showOffers was
					// called.
					webView.loadUrl(url + DownloadedAppStore.getExtraParams(context));
					ZalbevoLog.info("ZalbevoConnect", "showOffers", "==offer loadUrl" + url + DownloadedAppStore.getExtraParams(context));
				}catch (Exception e) {
					ZalbevoLog.error("ZalbevoConnect", "showOffers", "showOffers load url");
					return;
				}
			}
		});

	}

	/**
	 * 取当前连接网络类型
	 *
	 * @param context
	 * @return
	 */
	static String getNetworkType(Context context) {
		// Returns "" in each of three cases: no ACCESS_NETWORK_STATE permission, no
		// ConnectivityManager, or no active network. Otherwise it returns the platform's type
		// name, for example "WIFI".
		String type = "";

		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			return type;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return type;
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return type;
		}

		type = networkInfo.getTypeName();

		return type;
	}

	/**
	 * 以设备ID显示积分墙
	 *
	 * @param mWebView
	 * @param ctx
	 */
	void showOffersForCurrentUser(WebView mWebView, Context ctx) {
		// Uses the resolved deviceId as the publisher user id.
		showOffers(mWebView, ctx, this.deviceId);
	}

	/**
	 * 查询积分
	 *
	 * @param listener
	 */
	void getTotalMoney(GetTotalMoneyListener listener) {
		// Each call replaces the stored listener, so a second getTotalMoney started before the
		// first finishes sends both results to the newer listener.
		this.totalMoneyListener = listener;

		new Thread(new Runnable() {
			@Override
			public void run() {
				sendParams();
				long point = -1L;
				// Posts baseParams without the extra params that getAdAccount adds.
				String returnStr = httpClient.request(ServerUrls.GET_TOTAL_MONEY_URL, baseParams);
				if (returnStr == null || returnStr.trim().equals("")) {
					lastResult = returnStr;
					handler.post(ZalbevoConnectManager.this.totalFailedTask);
					return;
				}

				lastResult = optValueFromJson(returnStr, "status");
				if (lastResult == null) {
					lastResult = returnStr;
					handler.post(totalFailedTask);
					return;
				}

				// Status must be exactly "1"; for anything else lastResult holds that status, and
				// the failure listener receives it.
				if (!lastResult.equals("1")) {
					handler.post(ZalbevoConnectManager.this.totalFailedTask);
					return;
				}

				// Example: {"status":1,"user_account":"120","currency_name":"coins"} gives
				// pointstr "120" and currency "coins", and the listener later gets ("coins", 120).
				String pointstr = getValueFromJson(returnStr, "user_account");
				String currency_name = getValueFromJson(returnStr,"currency_name");
				ZalbevoLog.info("ZalbevoConnect", "getMoney", "currency_name .." + currency_name);
				if ("".equals(pointstr)) {
					handler.post(totalFailedTask);
				}else {
					
					// Values such as "-1" parse fine and are routed to failure by the negative
					// check.
					point = Long.parseLong(pointstr);

					if (point < 0) {
						handler.post(totalFailedTask);
					} else {
						// Fields are written on the worker thread before the post, so
						// totalSuccessTask reads the new amount and currency on the handler
						// thread.
						ZalbevoConnectManager.this.updateTotalMoney(point, currency_name);
						handler.post(totalSuccessTask);
					}
				}
			}
		}).start();
	}
	
	/**
	 * 查询广告账户
	 *
	 * @param listener
	 */
	void getAdAccount(GetADAcountListener listener) {
		// Mirrors getTotalMoney, but reads "ad_account" into adAmount and reports it through the
		// ad-account listener.
		this.adAccountListener = listener;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendParams();
				long point = -1L;
				// Unlike getTotalMoney, this request also carries DownloadedAppStore's extra
				// params.
				String returnStr = httpClient.request(ServerUrls.GET_AD_ACCOUNT_URL, baseParams+DownloadedAppStore.getExtraParams(context));
				if (returnStr == null || returnStr.trim().equals("")) {
					lastResult = returnStr;
					handler.post(ZalbevoConnectManager.this.adFailedTask);
					return;
				}

				lastResult = optValueFromJson(returnStr, "status");
				if (lastResult == null) {
					lastResult = returnStr;
					handler.post(adFailedTask);
					return;
				}

				if (!lastResult.equals("1")) {
					handler.post(ZalbevoConnectManager.this.adFailedTask);
					return;
				}
				
				// A missing "ad_account" gives "" and therefore the failure callback.
				String pointstr = getValueFromJson(returnStr, "ad_account");
				String currency_name = getValueFromJson(returnStr,"currency_name");
				ZalbevoLog.info("ZalbevoConnect", "getADAcount", "currency_name .." + currency_name);
				if ("".equals(pointstr)) {
					handler.post(adFailedTask);
				}else {
					
					point = Long.parseLong(pointstr);
					
					if (point < 0) {
						handler.post(adFailedTask);
					} else {
						ZalbevoConnectManager.this.updateAdAccount(point, currency_name);
						handler.post(adSuccessTask);
					}
				}
			}
		}).start();
	}
	

	/**
	 * 花钱
	 *
	 * @param point
	 * @param listener
	 */
	void spendMoney(final int point, SpendMoneyListener listener) {
		this.spendMoneyListener = listener;

		new Thread(new Runnable() {
			@Override
			public void run() {

				sendParams();
				long points = -1L;

				// Parameters are built inside the worker thread from baseParams; the spend point
				// is sent as given, with no range check here.
				String urlParams = ZalbevoConnectManager.this.baseParams;
				
				urlParams += "&spend_point=" + point;
				
				// ReportHelper's device fragment is appended after the spend point.
				urlParams += ReportHelper.getDeviceParams(deviceId);
				
				ZalbevoLog.info("ZalbevoConnect", "spendMoney", "spendPoint url = " + ServerUrls.SPEND_MONEY_URL + urlParams);
				
				String returnStr = httpClient.request(ServerUrls.SPEND_MONEY_URL, urlParams);
				if (returnStr == null || returnStr.trim().equals("")) {
					lastResult = returnStr;
					handler.post(spendFailedTask);
					return;
				}

				lastResult = optValueFromJson(returnStr, "status");
				if (lastResult == null) {
					lastResult = returnStr;
					handler.post(spendFailedTask);
					return;
				}

				if (!lastResult.equals("1")) {
					handler.post(ZalbevoConnectManager.this.spendFailedTask);
					return;
				}

				// The server's returned "user_account" becomes the new total through updateAmount,
				// so currencyName keeps its earlier value.
				String pointstr = getValueFromJson(returnStr, "user_account");
				ZalbevoLog.info("ZalbevoConnect", "spendMoney", "spendPoint result= " + returnStr);
				if ("".equals(pointstr)) {
					handler.post(spendFailedTask);
				} else {

					points = Long.parseLong(pointstr);

					if (points < 0) {
						handler.post(spendFailedTask);
					} else {
						ZalbevoConnectManager.this.updateAmount(points);
						handler.post(spendSuccessTask);
					}
				}
			}
		}).start();
	}

	/**
	 * 给钱
	 *
	 * @param point
	 * @param listener
	 */
	void giveMoney(int point, GiveMoneyListener listener) {
		this.giveMoneyListener = listener;

		// Unlike spendMoney, the parameters are built on the calling thread before the worker
		// starts; giveParams is final so the Runnable can capture it.
		String urlParams = this.baseParams;
		
		urlParams += "&give_point=" + point;
		
		urlParams += ReportHelper.getDeviceParams(deviceId);
		
		ZalbevoLog.info("ZalbevoConnect", "spendMoney", "givePoint url = " + ServerUrls.GIVE_MONEY_URL + urlParams);

		final String giveParams = urlParams;
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendParams();
				long points = -1L;
				String returnStr = httpClient.request(ServerUrls.GIVE_MONEY_URL, giveParams);
				if (returnStr == null || returnStr.trim().equals("")) {
					lastResult = returnStr;
					handler.post(ZalbevoConnectManager.this.giveFailedTask);
					return;
				}

				lastResult = optValueFromJson(returnStr, "status");
				if (lastResult == null) {
					lastResult = returnStr;
					handler.post(ZalbevoConnectManager.this.giveFailedTask);
					return;
				}

				if (!lastResult.equals("1")) {
					handler.post(ZalbevoConnectManager.this.giveFailedTask);
					return;
				}

				// Success also updates the total through updateAmount, and giveSuccessTask reports
				// lastAmount.
				String pointstr = getValueFromJson(returnStr, "user_account");
				ZalbevoLog.info("ZalbevoConnect", "spendMoney",
						"givePoint result= " + returnStr);
				if ("".equals(pointstr)) {
					handler.post(giveFailedTask);
				} else {

					points = Long.parseLong(pointstr);

					if (points < 0) {
						handler.post(giveFailedTask);
					} else {
						ZalbevoConnectManager.this.updateAmount(points);
						handler.post(ZalbevoConnectManager.this.giveSuccessTask);
					}	

				}

			}
		}).start();
	}

	/**
	 * 取得在线参数
	 *
	 * @param pKey
	 * @param mGetOnlineParamsListener
	 */
	void getOnlineParams(final String pKey,final GetOnlineParamsListener mGetOnlineParamsListener) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				sendParams();
				// Only app_id and p_key are sent; pKey is not encoded.
				String urlParams = "app_id=" + appId;
				urlParams += "&p_key=" + pKey;
				ZalbevoLog.info("ZalbevoConnect", "ZalbevoConstants.GET_SETED_PARAMS", ServerUrls.GET_ONLINE_PARAMS_URL);
				ZalbevoLog.info("ZalbevoConnect", "ZalbevoConstants.GET_SETED_PARAMS", urlParams);
				String result = httpClient.request(ServerUrls.GET_ONLINE_PARAMS_URL,
						urlParams);

				if (result == null || result.trim().equals("")) {
					lastResult = result;
					notifyFailure(result);
					return;
				}

				lastResult = optValueFromJson(result, "status");
				if (lastResult == null) {
					lastResult = result;
					notifyFailure(result);
					return;
				}

				if (!lastResult.equals("1")) {
					notifyFailure(result);
					return;
				}
				
				ZalbevoLog.info("ZalbevoConnect", "result", result);
				
				String pValue = getValueFromJson(result, "p_value");

				// An empty or missing "p_value" is reported as failure with the whole response
				// body.
				if (pValue == null || pValue.trim().equals("")) {
					notifyFailure(result);
				} else {
					notifySuccess(pValue);
				}
			}

			// These helpers capture the listener passed in, so unlike the money calls, concurrent
			// requests do not overwrite each other's listener.
			private void notifyFailure(final String result) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						mGetOnlineParamsListener.getOnlineParamsFailed(result);
					}
				});
			}

			private void notifySuccess(final String pValue) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						mGetOnlineParamsListener.getOnlineParamsSuccess(pValue);
					}
				});
			}
		}).start();

	}
	
	/**
	 * 取得升级信息
	 *
	 * @param mGetUpdateMessageListener
	 */
	void getUpdateMessage(final GetUpdateMessageListener mGetUpdateMessageListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendParams();
				String urlParams = "app_id=" + appId;
				// Sends the integer versionCode, not the version name that baseParams carries.
				urlParams += "&app_version=" + appVersionCode;
				ZalbevoLog.info("ZalbevoConnect", "appVersionCode", appVersionCode+"");
				ZalbevoLog.info("ZalbevoConnect", "ZalbevoConstants.GET_SETED_PARAMS", urlParams);
				String result = httpClient.request(ServerUrls.GET_UPDATE_MESSAGE_URL,urlParams);
				String error = "";

				if (result == null || result.trim().equals("")) {
					error = result;
					notifyFailure(error);
					return;
				}

				// Returns without calling the listener when the status is null.
				error = optValueFromJson(result, "status");
				if (error == null) {
					error = result;
					return;
				}

				if (!error.equals("1")) {
					notifyFailure(error);
					return;
				}

				ZalbevoLog.info("ZalbevoConnect", "result", result);
				
				String path = getValueFromJson(result, "app_path");
				String info = getValueFromJson(result, "up_info");

				if (path == null || path.trim().equals("")) {
					notifyFailure(result);
				} else {
					
					// Spaces in the download path are escaped to %20 before it is stored in
					// Zalbevo.updateUrl and passed on.
					path = path.replaceAll(" ", "%20");
					// Set before the listener is notified, so the URL is already available when
					// the success callback runs.
					Zalbevo.updateUrl = path;
					notifyUpdate(path,info);
				}
			}

			private void notifyFailure(final String result) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						mGetUpdateMessageListener.getGetUpdateMessageFailed(result);
					}
				});
			}

			private void notifyUpdate(final String path,final String message) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						mGetUpdateMessageListener.getGetUpdateMessageSuccessed(path, message);
					}
				});
			}
		}).start();
		
	}

	/**
	 * 同步取得在线参数
	 *
	 * @param pKey
	 */
	String getOnlineParam(String pKey) {

		// Runs entirely on the caller's thread, network request included, and returns its answer
		// directly.
		sendParams();
		String urlParams = "app_id=" + appId;
		urlParams += "&p_key=" + pKey;
		ZalbevoLog.info("ZalbevoConnect","ZalbevoConstants.GET_SETED_PARAMS",ServerUrls.GET_ONLINE_PARAMS_URL);
		ZalbevoLog.info("ZalbevoConnect","ZalbevoConstants.GET_SETED_PARAMS",urlParams);
		String result = httpClient.request(ServerUrls.GET_ONLINE_PARAMS_URL,urlParams);

		if (result == null || result.trim().equals("")) {
			lastResult = result;
			return lastResult;
		}

		lastResult = optValueFromJson(result, "status");
		if (lastResult == null) {
			lastResult = result;
			return lastResult;
		}

		if (!lastResult.equals("1")) {
			return lastResult;
		}

		ZalbevoLog.info("ZalbevoConnect", "result", result);

		String pValue = getValueFromJson(result, "p_value");

		// Returns lastResult when p_value is empty, so a success status with no value yields "1".
		// Otherwise the result is the non-"1" status, the raw body, or the value itself.
		if (pValue == null || pValue.trim().equals("")) {
			return lastResult;
		} else {
			return pValue;
		}

	}

	/**
	 * new Handler() binds to the Looper of the thread that builds the instance, and every callback
	 * Runnable is posted here.
	 */
	private final Handler handler = new Handler();
	private GiveMoneyListener giveMoneyListener;
	private GetTotalMoneyListener totalMoneyListener;
	private SpendMoneyListener spendMoneyListener;
	
	private GetADAcountListener adAccountListener;
	
	/**
	 * Shared between worker threads and callbacks: each worker writes it before posting, and the
	 * posted task reads it.
	 */
	private long lastAmount = -1;
	private long adAmount = 0;
	private String currencyName = "";
	/**
	 * On failure this holds the status string or the raw response, which the failed callbacks pass
	 * on; it is shared across all request kinds.
	 */
	private String lastResult = "";
	
	//给钱失败
	private final Runnable giveFailedTask = new Runnable() {

		@Override
		public void run() {
			// Reads giveMoneyListener when the task runs, so the listener set by the latest
			// giveMoney call is the one that is notified.
			giveMoneyListener.giveMoneyFailed(lastResult);
		}
	};
	//给钱成功
	private final Runnable giveSuccessTask = new Runnable() {
		@Override
		public void run() {
			giveMoneyListener.giveMoneySuccess(lastAmount);
		}
	};
	//花钱失败
	private final Runnable spendFailedTask = new Runnable() {

		@Override
		public void run() {
			spendMoneyListener.spendMoneyFailed(lastResult);
		}
	};
	//花钱成功
	private final Runnable spendSuccessTask = new Runnable() {
		@Override
		public void run() {
			spendMoneyListener.spendMoneySuccess(lastAmount);
		}
	};
	//总钱失败
	private final Runnable totalFailedTask = new Runnable() {

		@Override
		public void run() {
			totalMoneyListener.getTotalMoneyFailed(lastResult);
		}
	};
	//总钱成功
	private final Runnable totalSuccessTask = new Runnable() {
		@Override
		public void run() {
			// Passes the currency and amount written by updateTotalMoney just before this task was
			// posted.
			totalMoneyListener.getTotalMoneySuccessed(currencyName, lastAmount);
		}
	};
	
	//广告钱失败
	private final Runnable adFailedTask = new Runnable() {
		
		@Override
		public void run() {
			adAccountListener.getADAcountFailed(lastResult);
		}
	};
	//广告钱成功
	private final Runnable adSuccessTask = new Runnable() {
		@Override
		public void run() {
			adAccountListener.getADAcountSuccessed(currencyName, adAmount);
		}
	};
	
	/**
	 * Keeps Zalbevo's static copy and this instance's fields in step, so the global total, the
	 * global currency and the callback values agree.
	 */
	private void updateTotalMoney(long amount, String currency_name) {
		Zalbevo.totalMoney = amount;
		Zalbevo.currencyName = currency_name;
		this.currencyName = currency_name;
		this.lastAmount = amount;
	}
	
	/**
	 * Shares currencyName with the total-money path, so the most recent of the two calls decides
	 * the currency.
	 */
	private void updateAdAccount(long amount, String currency_name) {
		Zalbevo.adAmount = amount;
		Zalbevo.currencyName = currency_name;
		this.currencyName = currency_name;
		this.adAmount = amount;
	}

	/**
	 * Leaves the currency untouched, because spend and give responses are not read for one.
	 */
	private void updateAmount(long amount) {
		Zalbevo.totalMoney = amount;
		this.lastAmount = amount;
	}
}
