/*
 * Tests of sign-in, account switching, sign-out and Calendar calls, run through AppHost against a
 * CalendarServer. Each test gets a new server, so event ids start again at ev1, and replies are
 * matched line by line.
 */
package com.zalvitia.calendar;

import static com.zalvitia.calendar.ScreenJobsTest.assertLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sign in, sign in again, sign out and Calendar API calls, against the Calendar replacement. The
 * sign-in stand-in remembers consents for the whole run, so each test signs in its own accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInJobsTest {
    /**
     * Labels that AppHost prints when the app starts the account chooser and the consent screen.
     */
    private static final String CHOOSER = "screen \\.accounts\\.ChooseTypeAndAccountActivity";
    private static final String CONSENT = "screen com\\.google\\.android\\.gms\\.auth\\.CONSENT";
    /**
     * A one-hour event, escaped so it can sit inside a JSON string argument of a script line. It
     * falls inside the DECEMBER range.
     */
    private static final String EVENT = "{\\\"summary\\\":\\\"회의\\\","
            + "\\\"start\\\":{\\\"dateTime\\\":\\\"2026-12-16T10:00:00+09:00\\\"},"
            + "\\\"end\\\":{\\\"dateTime\\\":\\\"2026-12-16T11:00:00+09:00\\\"}}";
    /**
     * timeMin and timeMax are URL-encoded (%3A for ':' and %2B for '+'), and the server decodes
     * them before parsing.
     */
    private static final String DECEMBER = "/calendars/primary/events?timeMin=2026-12-01T00%3A00%3A00%2B09%3A00"
            + "&timeMax=2027-01-01T00%3A00%3A00%2B09%3A00&singleEvents=true&orderBy=startTime";

    private AppHost host;

    @Before public void start() throws Exception { host = new AppHost().start(); }
    @After public void stop() { host.stop(); }

    private List<String> signIn(String email) throws Exception {
        // "consent allow" needs a waiting consent screen; for an account already consented,
        // answer() would throw because no request 7002 waits.
        return host.run("Android.signIn(\"in\")", "account " + email, "consent allow");
    }

    @Test public void signInAsksForConsentTheFirstTimeAndSavesTheAccount() throws Exception {
        assertLines(signIn("kim@example.com"),
                CHOOSER, CONSENT, "reply in \\{\"ok\":true,\"email\":\"kim@example.com\"}");
        // The account is kept in the "auth" preferences under the "account" key.
        assertEquals("kim@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("auth", Context.MODE_PRIVATE).getString("account", null));
    }

    @Test public void closingTheChooserOrDenyingConsentCancels() throws Exception {
        assertLines(host.run("Android.signIn(\"i1\")", "account cancel",
                        "Android.signIn(\"i2\")", "account deny@example.com", "consent deny"),
                CHOOSER, "reply i1 \\{\"error\":\"auth_cancelled\",\"message\":\"계정 선택 창 닫힘\"}",
                CHOOSER, CONSENT, "reply i2 \\{\"error\":\"auth_cancelled\",\"message\":\"권한 창 결과 0\"}");
    }

    @Test public void apiInsertsPatchesListsAndDeletesEvents() throws Exception {
        signIn("crud@example.com");
        // The server gives the first POST the id ev1. The PATCH changes only summary, and the list
        // shows the change. DELETE answers 204 with an empty body, after which the list is empty
        // and a GET of ev1 gets 404.
        assertLines(host.run(
                        "Android.api(\"a1\",\"POST\",\"/calendars/primary/events\",\"" + EVENT + "\")",
                        "Android.api(\"a2\",\"PATCH\",\"/calendars/primary/events/ev1\",\"{\\\"summary\\\":\\\"변경\\\"}\")",
                        "Android.api(\"a3\",\"GET\",\"" + DECEMBER + "\",\"\")",
                        "Android.api(\"a4\",\"DELETE\",\"/calendars/primary/events/ev1\",\"\")",
                        "Android.api(\"a5\",\"GET\",\"" + DECEMBER + "\",\"\")",
                        "Android.api(\"a6\",\"GET\",\"/calendars/primary/events/ev1\",\"\")"),
                "reply a1 \\{\"status\":200,\"body\":\".*\\\\\"id\\\\\":\\\\\"ev1\\\\\".*",
                "reply a2 \\{\"status\":200,\"body\":\".*\\\\\"summary\\\\\":\\\\\"변경\\\\\".*",
                "reply a3 \\{\"status\":200,\"body\":\"\\{\\\\\"items\\\\\":\\[\\{\\\\\"summary\\\\\":\\\\\"변경\\\\\".*",
                "reply a4 \\{\"status\":204,\"body\":\"\"}",
                "reply a5 \\{\"status\":200,\"body\":\"\\{\\\\\"items\\\\\":\\[]}\"}",
                "reply a6 \\{\"status\":404,.*NOT_FOUND.*");
    }

    @Test public void anExpiredTokenIsRenewedAndTheCallRetriedOnce() throws Exception {
        signIn("expire@example.com");
        // expire makes the server refuse the signed-in token with 401. A 200 reply therefore shows
        // that the app got a new token and made the call again.
        assertLines(host.run("expire", "Android.api(\"a1\",\"GET\",\"/users/me/calendarList\",\"\")"),
                "reply a1 \\{\"status\":200,\"body\":.*expire@example.com.*");
    }

    @Test public void reauthSkipsConsentForAKnownAccountAndSwitchesCalendars() throws Exception {
        signIn("first@example.com");
        host.run("Android.api(\"a1\",\"POST\",\"/calendars/primary/events\",\"" + EVENT + "\")");
        // Choosing an account that already consented goes straight to the reply, with no consent
        // screen.
        assertLines(host.run("Android.reauth(\"r1\")", "account first@example.com"),
                CHOOSER, "reply r1 \\{\"ok\":true,\"email\":\"first@example.com\"}");
        // The event was posted under the first account, so the empty list shows that calls now go
        // to the second account's calendar.
        assertLines(host.run("Android.reauth(\"r2\")", "account second@example.com", "consent allow",
                        "Android.api(\"a2\",\"GET\",\"" + DECEMBER + "\",\"\")"),
                CHOOSER, CONSENT, "reply r2 \\{\"ok\":true,\"email\":\"second@example.com\"}",
                "reply a2 \\{\"status\":200,\"body\":\"\\{\\\\\"items\\\\\":\\[]}\"}");
    }

    @Test public void afterSignOutApiCallsNeedASignIn() throws Exception {
        signIn("out@example.com");
        // Once signed out, the app replies auth_required instead of a status.
        assertLines(host.run("Android.signOut(\"o1\")", "Android.api(\"a1\",\"GET\",\"" + DECEMBER + "\",\"\")"),
                "reply o1 \\{\"ok\":true}", "reply a1 \\{\"error\":\"auth_required\"}");
    }

    @Test public void aResponseCutOffMidwayRepliesNetworkAndClosesTheConnection() throws Exception {
        signIn("cut@example.com");
        // A bare socket on loopback that answers every request with headers promising a chunk of
        // 0x100 = 256 bytes, then sends only "{" and closes.
        try (ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket s = cut.accept()) {
                        // Up to 8192 bytes of the request are read but never parsed, just so the
                        // reply follows the request.
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n{"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // accept() fails once the try block closes the ServerSocket, and that ends
                        // the thread.
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            // This overrides the port that CalendarServer set, so the app's next calls reach the
            // socket; the next test's server sets its own port again.
            System.setProperty("googleapis.port", String.valueOf(cut.getLocalPort()));
            String call = "Android.api(\"a1\",\"GET\",\"" + DECEMBER + "\",\"\")";
            // The first call runs before counting, so one-time opens do not count against the
            // check.
            host.run(call);
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 10; i++) assertLines(host.run(call), "reply a1 \\{\"error\":\"network\".*");
            // /proc/self/fd exists on Linux and lists the open descriptors. Ten cut-off calls may
            // add fewer than 5, so each broken connection must be closed.
            assertTrue(new File("/proc/self/fd").list().length - open < 5);
        }
    }
}
