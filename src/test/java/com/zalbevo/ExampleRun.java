/*
 * Runs the whole public API once, printing each answer, as a Robolectric test with no assertions.
 * A small activity initializes the SDK, the wall activity is built from the intent that showOffers
 * starts, and each listener call follows in turn. Answers arrive on the main looper, so each step
 * idles it until the count of printed lines reaches that step's number before the next call is
 * made. The run ends by calling autoUpdate and polling for the installer intent.
 */
package com.zalbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays an app that takes in the SDK, against the server of -Dzalbevo.server
 * (the stand-in of stubs/). Run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** the app's activity */
    public static class App extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Initializing in onCreate means setup() returns an activity whose SDK is ready, as an
            // app's own would be.
            Zalbevo.initZalbevoContext(this);
        }
    }

    /**
     * Count of lines printed so far; await compares it against a running total to know the latest
     * answer has arrived.
     */
    private int answers;

    private void print(String line) {
        System.out.println(line);
        answers++;
    }

    /** runs the main looper until the listener has answered, 20 s at most */
    private void await(int count) throws InterruptedException {
        // Idling the main looper delivers listener callbacks posted there; after 20 s the loop
        // stops without failing, and the run continues.
        for (long end = System.currentTimeMillis() + 20000; answers < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();

        Zalbevo.showOffers();
        // Under Robolectric the started intent is only recorded, so the wall activity is built
        // from it by hand.
        Intent wall = shadowOf(app).getNextStartedActivity();
        Activity offers = Robolectric.buildActivity(ZalbevoOfferActivity.class, wall).setup().get();
        ViewGroup content = offers.findViewById(android.R.id.content);
        // The wall's WebView is the first child of the first view in its content frame.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Waits up to 5 s for the wall to load its page; if nothing loaded, null is printed.
        for (long end = System.currentTimeMillis() + 5000;
                shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        print("offer wall: " + shadowOf(webView).getLastLoadedUrl());

        Zalbevo.giveMoney(100, new GiveMoneyListener() {
            public void giveMoneySuccess(long amount) { print("giveMoney(100): balance " + amount); }
            public void giveMoneyFailed(String error) { print("giveMoney(100) failed: " + error); }
        });
        // Counts are cumulative: the offer-wall line was 1, so the give answer is number 2.
        await(2);
        Zalbevo.spendMoney(30, new SpendMoneyListener() {
            public void spendMoneySuccess(long amount) { print("spendMoney(30): balance " + amount); }
            public void spendMoneyFailed(String error) { print("spendMoney(30) failed: " + error); }
        });
        await(3);
        Zalbevo.getTotalMoney(new GetTotalMoneyListener() {
            public void getTotalMoneySuccessed(String name, long amount) { print("getTotalMoney: " + amount + " " + name); }
            public void getTotalMoneyFailed(String error) { print("getTotalMoney failed: " + error); }
        });
        await(4);
        Zalbevo.setTotalMoney(500, new SetTotalMoneyListener() {
            public void setTotalMoneySuccessed(String name, long amount) { print("setTotalMoney(500): " + amount + " " + name); }
            public void setTotalMoneyFailed(String error) { print("setTotalMoney(500) failed: " + error); }
        });
        await(5);
        Zalbevo.getAdAmount(new GetADAcountListener() {
            public void getADAcountSuccessed(String name, long amount) { print("getAdAmount: " + amount + " " + name); }
            public void getADAcountFailed(String error) { print("getAdAmount failed: " + error); }
        });
        await(6);
        Zalbevo.getOnlineParams("greeting", new GetOnlineParamsListener() {
            public void getOnlineParamsSuccess(String params) { print("getOnlineParams(greeting, listener): " + params); }
            public void getOnlineParamsFailed(String error) { print("getOnlineParams(greeting, listener) failed: " + error); }
        });
        await(7);
        print("getOnlineParams(greeting): " + Zalbevo.getOnlineParams("greeting"));
        Zalbevo.getUpdateMessage(new GetUpdateMessageListener() {
            public void getGetUpdateMessageSuccessed(String version, String message) { print("getUpdateMessage: " + version + " (" + message + ")"); }
            public void getGetUpdateMessageFailed(String error) { print("getUpdateMessage failed: " + error); }
        });
        await(9);

        Zalbevo.autoUpdate();
        Intent install = null;
        // The installer is started from a background thread, so the next started activity is
        // polled for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; install == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            install = shadowOf(app).getNextStartedActivity();
        }
        print("autoUpdate: " + (install == null ? "no installer started" : install.getAction() + " " + install.getData()));
    }
}
