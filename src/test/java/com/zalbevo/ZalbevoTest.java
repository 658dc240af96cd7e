package com.zalbevo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalbevoTest {

    @Test
    public void initPutsTheManifestAppIdIntoTheRequestParameters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Zalbevo.initZalbevoContext(activity);
        String params = ZalbevoConnectManager.getInstance(activity).urlParams;
        assertTrue(params, params.contains("app_id=sample_app_id&"));
    }
}
