/*
 * Tests of the page's screen and device jobs. Each test sends bridge calls and user lines through
 * a fresh AppHost and matches every printed line, in order, against one regex.
 */
package com.zalvitia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The jobs that the page runs on the screen and the device: save, share, print, links, version, back, update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ScreenJobsTest {
    private AppHost host;

    /**
     * A new host per test starts its own CalendarServer, and start-up output stays out of every
     * run() result.
     */
    @Before public void start() throws Exception { host = new AppHost().start(); }
    @After public void stop() { host.stop(); }

    /** Each line must match its pattern, in order. */
    static void assertLines(List<String> lines, String... patterns) {
        // The count is checked first, with the full list as the message, so extra or missing lines
        // show at once.
        assertEquals(lines.toString(), patterns.length, lines.size());
        for (int i = 0; i < patterns.length; i++) {
            assertTrue(lines.get(i) + " !~ " + patterns[i], lines.get(i).matches(patterns[i]));
        }
    }

    @Test public void saveScreenWritesAPngToTheGalleryUnderAFileSafeName() throws Exception {
        // The slash in "3/4월" becomes "_", and an empty title falls back to "DIT캘린더". Both names
        // end in "_", six digits and ".png". Each image must have at least one byte.
        assertLines(host.run("Android.saveScreen(\"s1\",\"3/4월\")", "Android.saveScreen(\"s2\",\"\")"),
                "reply s1 \\{\"ok\":true,\"file\":\"3_4월_\\d{6}\\.png\"}",
                "gallery 3_4월_\\d{6}\\.png Pictures/DIT캘린더 [1-9]\\d*",
                "reply s2 \\{\"ok\":true,\"file\":\"DIT캘린더_\\d{6}\\.png\"}",
                "gallery DIT캘린더_\\d{6}\\.png Pictures/DIT캘린더 [1-9]\\d*");
    }

    @Test public void shareScreenKeepsOnlyTheLatestShotAndOpensAChooserWithItsUri() throws Exception {
        host.run("Android.shareScreen(\"s1\",\"old\")");
        assertLines(host.run("Android.shareScreen(\"s2\",\"12월\")"),
                "reply s2 \\{\"ok\":true}",
                "screen android.intent.action.CHOOSER android.intent.action.SEND "
                        + "content://com\\.zalvitia\\.calendar\\.files/shots/12%EC%9B%94_\\d{6}\\.png",
                "shared cache/shots/12월_\\d{6}\\.png [1-9]\\d*");
        // After two shares only one file is left, so the earlier shot must be deleted.
        String[] shots = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots").list();
        assertEquals(Arrays.toString(shots), 1, shots.length);
    }

    @Test public void printHtmlHandsTheDocumentToPrintingUnderItsJobName() throws Exception {
        assertLines(host.run("Android.printHtml(\"p1\",\"<html><body>12월</body></html>\",\"12월\")",
                        "Android.printHtml(\"p2\",\"<p>x</p>\",\"\")"),
                "reply p1 \\{\"ok\":true}", "print 12월 29", "reply p2 \\{\"ok\":true}", "print DIT캘린더 8");
    }

    @Test public void onlyHttpsOpensOutsideAndFileLinksStayInThePage() throws Exception {
        // openUrl with http prints nothing at all, neither a reply nor a screen. A file link stays
        // in the WebView, but a tapped http link opens a VIEW screen.
        assertLines(host.run("Android.openUrl(\"u1\",\"https://example.com/a\")",
                        "Android.openUrl(\"u2\",\"http://example.com/a\")",
                        "link file:///android_asset/index.html", "link http://example.com/b"),
                "screen android.intent.action.VIEW https://example.com/a",
                "page file:///android_asset/index.html",
                "screen android.intent.action.VIEW http://example.com/b");
    }

    @Test public void appVersionGivesNameAndCode() throws Exception {
        assertLines(host.run("Android.appVersion()"), "appVersion 2\\.7\\.1 \\(33\\)");
    }

    @Test public void backAsksThePageFirstAndPauseAndResumeTellIt() throws Exception {
        String back = "js \\(window\\.onNativeBack&&window\\.onNativeBack\\(\\)\\)\\?'1':'0'";
        // After "back 1" the page has handled the press and nothing follows. After "back 0" the
        // activity finishes. Pause and resume each send one script to the page.
        assertLines(host.run("back 1", "pause", "resume", "back 0"),
                back, "js window\\.onAppPause&&window\\.onAppPause\\(\\)",
                "js window\\.onAppResume&&window\\.onAppResume\\(\\)", back, "finished");
    }

    @Test public void checkUpdateWithoutAnAddressIsNotConfigured() throws Exception {
        assertLines(host.run("Android.checkUpdate(\"c1\")"), "reply c1 \\{\"configured\":false}");
    }
}
