/*
 * Runs MainActivity under Robolectric and plays both the web page and the user. Each script line
 * is either a bridge call, made on its own thread, or a user action: answering a waiting screen,
 * pressing back, pausing, resuming, expiring tokens or tapping a link. After every line, settle()
 * runs the main looper until it and the app's io pool stay idle. Then report() turns everything
 * new into printed lines: scripts sent to the page, started screens, gallery images, shared shots,
 * print jobs and finishing. start() must come before run() and stop() after it, because start()
 * brings up the CalendarServer the app talks to.
 */
package com.zalvitia.calendar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import googleapis.CalendarServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: MainActivity under Robolectric, driven by a script of page calls and user answers.
 * It plays the page's part and the device's part, and prints what the page and the user would see.
 * Run it with: mvn -q test -Dtest=AppHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppHost {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private RecordingWebView webShadow;
    /**
     * The object the activity registered under the name "Android"; call() finds its methods by
     * reflection.
     */
    private Object bridge;
    /**
     * The app's own pool, read from MainActivity's private field; settle() watches it so that
     * background work is known to be done before report() looks.
     */
    private ThreadPoolExecutor io;
    private CalendarServer server;
    /** Screens that wait for the user's answer, by request code. */
    private final Map<Integer, Intent> waiting = new HashMap<>();
    /**
     * Names of cache/shots files already printed, so each name prints once even if the file stays.
     */
    private final Set<String> shared = new HashSet<>();
    private final List<String> out = new ArrayList<>();
    /**
     * How far report() has read RecordingWebView's scripts list and its static printed list; only
     * entries past these indexes are new.
     */
    private int scriptsShown, printsShown;
    /**
     * The largest MediaStore _ID printed so far; rows at or below it are skipped.
     */
    private long galleryShown;
    private boolean finished;

    /**
     * The script file's path comes from the system property "script".
     */
    @Test public void script() throws Exception {
        String file = System.getProperty("script");
        assertNotNull("start it with -Dscript=FILE", file);
        start();
        try {
            run(Files.readAllLines(Paths.get(file)).toArray(new String[0]));
        } finally {
            // Stopping in finally shuts the HTTP server down even when a line throws.
            stop();
        }
    }

    /** Starts the Calendar replacement, then builds MainActivity and finds its bridge. */
    AppHost start() throws Exception {
        server = CalendarServer.start();
        RecordingWebView.printed.clear();
        // setup() takes the activity through create, start and resume, so the page load and bridge
        // exist before anything is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This relies on the WebView being the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webShadow = Shadow.extract(web);
        bridge = webShadow.getJavascriptInterface("Android");
        Field f = MainActivity.class.getDeclaredField("io");
        f.setAccessible(true);
        io = (ThreadPoolExecutor) f.get(activity);
        // Startup output is settled and reported here, before any run() takes its from mark, so no
        // run() result includes it.
        settle();
        report();
        return this;
    }

    void stop() { server.stop(); }

    /** Runs the script's lines in order, and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        // Lines already in out are left out of this call's result.
        int from = out.size();
        for (String line : lines) {
            line = line.trim();
            // Blank and # lines are skipped entirely, with no settle or report.
            if (line.isEmpty() || line.startsWith("#")) continue;
            step(line);
            settle();
            report();
        }
        return new ArrayList<>(out.subList(from, out.size()));
    }

    private void step(String line) throws Exception {
        if (line.startsWith("Android.")) { call(line); return; }
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "account":
                // "account cancel" closes the chooser with RESULT_CANCELED and no data. Any other
                // word is returned as the chosen account name under request 7001.
                Intent pick = arg.equals("cancel") ? null
                        : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, arg);
                answer(7001, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pick);
                break;
            case "consent":
                // The consent screen hands back what it was given when the user allows.
                boolean allow = arg.equals("allow");
                // A denial sends RESULT_CANCELED, which is 0, with no data.
                answer(7002, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        allow ? waiting.get(7002) : null);
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                // The page's onNativeBack answers; evaluateJavascript hands it back JSON-encoded.
                webShadow.callbacks.get(webShadow.callbacks.size() - 1)
                        .onReceiveValue(arg.equals("1") ? "\"1\"" : "\"0\"");
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "expire": server.expire(); break;
            case "link":
                Uri url = Uri.parse(arg);
                // WebResourceRequest is an interface, so a proxy stands in for the tap. Only
                // getUrl answers; every other method returns null, so the app's override may read
                // nothing but the URL.
                WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                        (p, m, a) -> m.getName().equals("getUrl") ? url : null);
                // False means the app leaves the URL to the WebView, so it loads here and prints
                // "page". When true, any screen the app starts is printed later by report().
                if (!webShadow.getWebViewClient().shouldOverrideUrlLoading(web, tap)) {
                    web.loadUrl(arg);
                    print("page " + arg);
                }
                break;
            default: throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    private void answer(int requestCode, int result, Intent data) {
        // Removing the entry lets each screen be answered once; a second answer to the same code
        // throws.
        Intent screen = waiting.remove(requestCode);
        if (screen == null) throw new IllegalStateException("no screen waits for request " + requestCode);
        shadowOf(activity).receiveResult(screen, result, data);
    }

    /** A bridge call as the page makes it, on a thread of its own as WebView's bridge does. */
    private void call(String line) throws Exception {
        // The name is the text between "Android." and the first '('. The arguments are the text up
        // to the last ')', read as a JSON array. For Android.saveScreen("s1","3/4월") that gives
        // saveScreen and ["s1","3/4월"].
        int open = line.indexOf('(');
        String name = line.substring("Android.".length(), open);
        JSONArray json = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        Object[] args = new Object[json.length()];
        // Every non-null argument becomes a String, so a JSON number such as 5 arrives as "5".
        // JSON null arrives as null.
        for (int i = 0; i < args.length; i++) args[i] = json.isNull(i) ? null : json.get(i).toString();
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Methods are matched only by name and argument count, and the first declared match is
            // used.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            FutureTask<Object> task = new FutureTask<>(() -> m.invoke(bridge, args));
            // task.get() blocks until the method returns and rethrows its failure wrapped in an
            // ExecutionException.
            new Thread(task, "JavaBridge").start();
            Object value = task.get();
            // Void methods print nothing; a return value prints as "name value", for example
            // "appVersion 2.7.1 (33)".
            if (m.getReturnType() != void.class) print(name + " " + value);
            return;
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + args.length + " arguments");
    }

    /** Runs the main looper until it and the app's io pool have been idle twice in a row. */
    private void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        // Two quiet checks 10 ms apart are needed because a looper task can submit to the pool,
        // and a pool task can post back to the looper, after the first check. After 30 s it throws
        // instead.
        for (int quiet = 0; quiet < 2; Thread.sleep(10)) {
            main.idle();
            boolean idle = io.getActiveCount() == 0 && io.getQueue().isEmpty() && main.isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the app never settled");
        }
    }

    /** Prints what the page and the user saw since the last report. */
    private void report() throws Exception {
        for (; scriptsShown < webShadow.scripts.size(); scriptsShown++) {
            String js = webShadow.scripts.get(scriptsShown);
            // A reply script window.__nativeCb(id, text) is read by wrapping its arguments in
            // brackets as a JSON array. For example, window.__nativeCb("s1","{\"ok\":true}")
            // prints reply s1 {"ok":true}.
            if (js.startsWith("window.__nativeCb(")) {
                JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
                print("reply " + a.getString(0) + " " + a.getString(1));
            } else {
                print("js " + js);
            }
        }
        ShadowActivity sa = shadowOf(activity);
        // Screens started for a result are only kept here, by request code, until an account or
        // consent line answers them.
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
            waiting.put(r.requestCode, r.intent);
        }
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // The label is the action, or else the component's short class name. A chooser carries
            // its real intent in EXTRA_INTENT, so that intent's action and stream are printed
            // instead of the chooser's data.
            String screen = i.getAction() != null ? i.getAction() : i.getComponent().getShortClassName();
            if (inner != null) {
                print("screen " + screen + " " + inner.getAction() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                print("screen " + screen + (i.getData() != null ? " " + i.getData() : ""));
            }
        }
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.RELATIVE_PATH }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Rows are reported only when their _ID exceeds the last one printed, so they must
                // come back in rising _ID order for each to be seen.
                if (c.getLong(0) <= galleryShown) continue;
                galleryShown = c.getLong(0);
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // The size is the number of bytes read through the content resolver, so an
                    // empty image prints 0.
                    print("gallery " + c.getString(1) + " " + c.getString(2) + " " + in.readAllBytes().length);
                }
            }
        }
        // listFiles gives null while the directory does not exist yet.
        File[] shots = new File(activity.getCacheDir(), "shots").listFiles();
        if (shots != null) for (File f : shots) {
            if (shared.add(f.getName())) print("shared cache/shots/" + f.getName() + " " + f.length());
        }
        for (; printsShown < RecordingWebView.printed.size(); printsShown++) {
            print("print " + RecordingWebView.printed.get(printsShown));
        }
        // finished keeps this line to one print, although isFinishing stays true.
        if (activity.isFinishing() && !finished) {
            finished = true;
            print("finished");
        }
    }

    private void print(String line) {
        System.out.println(line);
        out.add(line);
    }
}
