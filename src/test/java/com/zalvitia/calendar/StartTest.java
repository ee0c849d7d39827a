/*
 * Checks MainActivity's start on its own, without AppHost or a calendar server: its theme, a white
 * status bar, a WebView first in the content view carrying the "Android" bridge, and the bundled
 * index.html as the loaded page.
 */
package com.zalvitia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsWithItsThemeAndLoadsThePageWithTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());

        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            // __nativeCb is the page function through which AppHost reads the app's replies.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("__nativeCb"));
        }
    }
}
