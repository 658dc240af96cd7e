/*
 * Tests the static Zalbevo API as a host app calls it: init, reading the balance and ad account,
 * give, spend and set, online parameters, and update checks and downloads, all against the local
 * server. Each listener's outcome is read through StandIn.Answer. Balances are checked as
 * differences from a value read at the start of each test, because the server keeps its balance
 * across the tests in one JVM.
 */
package com.zalbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalbevo.StandIn.Answer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The static API as an app calls it, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ZalbevoTest {

    private Activity app;

    @Before
    public void initAsAnAppDoes() throws Exception {
        // The server is started before init, so the server property is set before ServerUrls first
        // loads.
        StandIn.start();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        Zalbevo.initZalbevoContext(app);
    }

    /** the SDK as a new start of the app finds it */
    private String initAgain() {
        // Clearing the manager's static instance makes init build a new manager and recompute
        // urlParams instead of reusing the cached one.
        ReflectionHelpers.setStaticField(ZalbevoConnectManager.class, "instance", null);
        Zalbevo.initZalbevoContext(app);
        return ZalbevoConnectManager.getInstance(app).urlParams;
    }

    @Test
    public void initPutsTheManifestAppIdAndTheDeviceIdIntoTheRequestParameters() {
        String params = initAgain();
        assertTrue(params, params.contains("app_id=sample_app_id&"));
        // With phone-state access granted, device_id comes from the TelephonyManager's device id.
        assertTrue(params, params.contains("device_id=156498740000001&"));

        // where the phone's id may not be read, the device's Android id
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00a2b3c4d5e6");
        params = initAgain();
        assertTrue(params, params.contains("device_id=5e1f00a2b3c4d5e6&"));
    }

    @Test
    public void balanceIsReadFromTheServer() {
        Answer answer = new Answer();
        Zalbevo.getTotalMoney(answer);
        // Any non-negative amount followed by the account name "coins".
        assertTrue(answer.await(), answer.await().matches("\\d+ coins"));
    }

    @Test
    public void adAccountIsReadFromTheServer() {
        Answer answer = new Answer();
        Zalbevo.getAdAmount(answer);
        assertTrue(answer.await(), answer.await().matches("\\d+ coins"));
    }

    @Test
    public void giveRaisesTheBalance() {
        long before = StandIn.balance(false);
        Answer answer = new Answer();
        Zalbevo.giveMoney(7, answer);
        // A successful give answers with the new balance, which a later read confirms.
        assertEquals(String.valueOf(before + 7), answer.await());
        assertEquals(before + 7, StandIn.balance(false));
    }

    @Test
    public void spendLowersTheBalance() {
        Answer given = new Answer();
        Zalbevo.giveMoney(10, given);
        // Giving 10 first ensures there is enough to spend 4, and the give's answer is the
        // starting balance.
        long before = Long.parseLong(given.await());
        Answer answer = new Answer();
        Zalbevo.spendMoney(4, answer);
        assertEquals(String.valueOf(before - 4), answer.await());
        assertEquals(before - 4, StandIn.balance(false));
    }

    @Test
    public void setGivesOrSpendsTheDifference() {
        long before = StandIn.balance(false);
        // Gives 5, then spends 3, then repeats the same target with no change; for example,
        // starting at 20 the targets are 25, 22 and 22, and each answer is "TARGET coins".
        for (long target : new long[] {before + 5, before + 2, before + 2}) {
            Answer answer = new Answer();
            Zalbevo.setTotalMoney((int) target, answer);
            assertEquals(target + " coins", answer.await());
            assertEquals(target, StandIn.balance(false));
        }
    }

    @Test
    public void spendAboveTheBalanceIsReportedAsFailed() {
        long before = StandIn.balance(false);
        Answer answer = new Answer();
        // Spending one more than the balance fails and leaves the balance unchanged.
        Zalbevo.spendMoney((int) before + 1, answer);
        assertTrue(answer.await(), answer.await().startsWith("failed: "));
        assertEquals(before, StandIn.balance(false));
    }

    @Test
    public void amountsAtOrBelowZeroAreRefused() {
        Answer spend = new Answer();
        Answer give = new Answer();
        Answer set = new Answer();
        Zalbevo.spendMoney(0, spend);
        Zalbevo.giveMoney(-1, give);
        Zalbevo.setTotalMoney(0, set);
        for (Answer answer : new Answer[] {spend, give, set}) {
            // All three calls refuse with the same message, for zero and for negative amounts
            // alike.
            assertEquals("failed: the number can not <= 0", answer.await());
        }
    }

    @Test
    public void onlineParameterIsReadInBothForms() {
        Answer answer = new Answer();
        Zalbevo.getOnlineParams("greeting", answer);
        assertEquals("hello", answer.await());
        assertEquals("hello", Zalbevo.getOnlineParams("greeting"));
    }

    @Test
    public void emptyKeyIsRefusedInBothForms() {
        Answer answer = new Answer();
        // A key of only whitespace is refused like an empty one; the listener form adds "failed:
        // ", while the synchronous form returns the message itself.
        Zalbevo.getOnlineParams(" ", answer);
        assertEquals("failed: 自定义参数名称为空", answer.await());
        assertEquals("自定义参数名称为空", Zalbevo.getOnlineParams(""));
    }

    @Test
    public void updateMessageGivesTheUpdatesPath() {
        Answer answer = new Answer();
        Zalbevo.getUpdateMessage(answer);
        // The path ends in update-2.apk because of the update_code=2 that StandIn passes to the
        // server.
        assertTrue(answer.await(), answer.await().endsWith("/download/update-2.apk"));
    }

    @Test
    public void updateMessageIsRefusedOffWifiWhenAsked() {
        // Grants the permission the SDK needs before it can read the active network.
        shadowOf(app.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService("connectivity");
        Zalbevo.setUpdateOnlyWifi(true);
        try {
            shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
            Answer mobile = new Answer();
            Zalbevo.getUpdateMessage(mobile);
            assertEquals("failed: net is not WIFI", mobile.await());

            shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
            Answer wifi = new Answer();
            Zalbevo.getUpdateMessage(wifi);
            assertTrue(wifi.await(), wifi.await().endsWith("/download/update-2.apk"));
        } finally {
            // The only-WiFi flag is static, so it is turned off again even if an assertion fails.
            Zalbevo.setUpdateOnlyWifi(false);
        }
    }

    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name is set by reflection, because newInstance takes no parameter for it.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void autoUpdateDownloadsTheUpdateAndAsksTheInstaller() {
        // With storage mounted, the update is saved under download/ on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Answer answer = new Answer();
        Zalbevo.getUpdateMessage(answer);
        // The update's URL comes from this answered getUpdateMessage, which autoUpdate then
        // downloads.
        answer.await();
        Zalbevo.autoUpdate();
        Intent[] install = new Intent[1];
        StandIn.await("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File file = new File(Environment.getExternalStorageDirectory(), "download/update-2.apk");
        assertEquals(file.getPath(), install[0].getData().getPath());
        // The downloaded file is not empty.
        assertTrue(file.length() > 0);
    }
}
