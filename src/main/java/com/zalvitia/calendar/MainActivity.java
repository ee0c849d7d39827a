/*
 * Runs the whole app as one WebView page loaded from bundled assets, with a JavaScript object
 * named Android through which the page asks native code to sign in, call the Calendar REST API,
 * check for updates, and save, share or print the screen. Most bridge calls carry an id, hand the
 * work to the io pool or the UI thread, and answer through reply, which calls
 * window.__nativeCb(id, json) in the page. Sign-in runs chooseAccount, then onActivityResult, then
 * authorizeInteractive, then finishSignIn. Along the way pendingId and pendingAccount carry the
 * caller and the account between steps, so only one sign-in flow is tracked at a time. A verified
 * token lives only in the volatile token/tokenAt fields, while the account email goes to
 * preferences; api later reuses or renews the token through silentToken.
 */
package com.zalvitia.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 앱의 유일한 화면.
 *   1) WebView로 file:///android_asset/index.html(앱 UI)을 띄운다.
 *   2) JS 브리지(Android.api/signIn/...)로 인증·REST 호출을 받아 native로 수행한다.
 *   3) 복귀/이탈 시 웹쪽 onAppResume/onAppPause 콜백을 부른다.
 *
 * 인증: AuthorizationClient 인터랙티브 승인. 토큰은 메모리에만 두고,
 * 디스크에는 계정 이메일만 저장한다.
 */
public class MainActivity extends Activity {

    /**
     * Every AuthorizationRequest asks for this one scope, and API_BASE prefixes both the paths
     * passed to api and the sign-in probe URL.
     */
    private static final String CAL_SCOPE = "https://www.googleapis.com/auth/calendar";
    private static final String API_BASE = "https://www.googleapis.com/calendar/v3";
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the account
     * picker, the consent screen and the storage permission apart.
     */
    private static final int RC_ACCOUNT = 7001;
    private static final int RC_AUTH = 7002;
    private static final int RC_STORAGE = 7003;

    /**
     * Four worker threads for the blocking network, token and file work that cannot run on the UI
     * thread; onDestroy shuts the pool down.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * The UI WebView; reply and captureScreen both use it, so it must exist before any bridge call
     * answers.
     */
    private WebView web;

    /** 진행 중 로그인 요청 id. */
    private String pendingId;
    /** 인쇄용 오프스크린 WebView. */
    private WebView printView;
    /** 승인 중인 계정 이메일. */
    private String pendingAccount;

    /**
     * The "auth" preferences hold only the "account" key with the email; an empty value means
     * nobody is signed in.
     */
    private SharedPreferences prefs;

    /** 메모리에만 두는 액세스 토큰과 발급 시각. */
    private volatile String token;
    /**
     * Epoch milliseconds at which token was stored; silentToken measures the 45 minute reuse
     * window from it. Both fields are written from io threads and the UI thread, hence volatile.
     */
    private volatile long tokenAt;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set before the page loads, because bridge calls read savedAccount through it.
        prefs = getSharedPreferences("auth", MODE_PRIVATE);

        web = new WebView(this);
        web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 투명 배경 — 창 배경이 비쳐 보이게
        web.setBackgroundColor(Color.TRANSPARENT);
        setContentView(web);

        WebSettings s = web.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 알고리즘 다크닝 끔
            try { s.setAlgorithmicDarkeningAllowed(false); } catch (Throwable ignored) {}
        }
        // The page is the whole UI, so it needs JavaScript, and DOM and database storage for its
        // own saved data.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportZoom(false);
        s.setTextZoom(100);  // 시스템 글꼴 배율을 따르지 않는다
        s.setAllowFileAccess(true);

        // Exposes Bridge as window.Android. Its annotated methods are invoked on a WebView
        // background thread, which is why each of them moves its work to runOnUiThread or to io.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load file: URLs itself. Any other URL, for example
            // an https link tapped in the page, goes to openExternal and returns true so the app
            // page is never replaced.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if ("file".equals(u.getScheme())) return false; // 앱 자산은 내부에서
                openExternal(u.toString());                     // 그 밖의 링크는 외부 앱으로
                return true;
            }
        });

        // On API 33 and up the back gesture goes through the dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 예측적 뒤로가기 — 웹 핸들러에 먼저 묻는다
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        web.loadUrl("file:///android_asset/index.html");
    }

    /** 웹쪽에 먼저 물어보고, 웹이 처리하지 않으면 finish. */
    private void handleBack() {
        // evaluateJavascript delivers the value JSON-encoded, so the string '1' arrives as "\"1\""
        // with quotes. If the page has no onNativeBack, or its handler returns false, the
        // expression yields '0' and the activity finishes.
        web.evaluateJavascript(
                "(window.onNativeBack&&window.onNativeBack())?'1':'0'",
                v -> { if (!"\"1\"".equals(v)) finish(); });
    }

    @Override public void onBackPressed() { handleBack(); } // API 32 이하

    @Override protected void onResume() {
        super.onResume();
        // The null check covers callbacks that could arrive before onCreate has built the WebView;
        // the page handlers are optional thanks to the && guard.
        if (web != null) web.evaluateJavascript("window.onAppResume&&window.onAppResume()", null);
    }
    @Override protected void onPause() {
        if (web != null) web.evaluateJavascript("window.onAppPause&&window.onAppPause()", null);
        super.onPause();
    }

    /**
     * shutdown lets tasks already queued run to the end but rejects new submissions.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    /* ============================== JS 브리지 ============================== */

    private class Bridge {
        /** 계정 선택 기기 UI를 띄운다. */
        @JavascriptInterface public void signIn(final String id) {
            // Starting the picker activity needs the UI thread, not the JavaScript interface
            // thread.
            runOnUiThread(() -> chooseAccount(id));
        }

        /** 현재 토큰을 버리고 계정 선택부터 다시. */
        @JavascriptInterface public void reauth(final String id) {
            // Order matters: drop the in-memory token, evict it from the Google token cache, then
            // silently authorize the saved account and evict that token too, so the flow that
            // follows cannot be handed a stale cached token. Every failure here is ignored, and
            // the picker always opens at the end.
            io.execute(() -> {
                String acct = savedAccount();
                String old = token;
                token = null;
                if (old != null) {
                    try { GoogleAuthUtil.clearToken(MainActivity.this, old); }
                    catch (Exception ignored) {}
                }
                // 저장 계정으로 새로 받은 토큰도 기기 캐시에서 비운다
                if (!acct.isEmpty()) {
                    try {
                        // Tasks.await blocks, which is allowed here only because this runs on an
                        // io thread; the wait is capped at 20 seconds.
                        AuthorizationResult ar = Tasks.await(
                                Identity.getAuthorizationClient(MainActivity.this)
                                        .authorize(authRequest(acct)),
                                20, TimeUnit.SECONDS);
                        if (!ar.hasResolution() && ar.getAccessToken() != null) {
                            GoogleAuthUtil.clearToken(MainActivity.this, ar.getAccessToken());
                        }
                    } catch (Exception ignored) {}
                }
                runOnUiThread(() -> chooseAccount(id));
            });
        }

        /** 로그아웃 — 토큰 폐기 + 저장 계정 삭제. */
        @JavascriptInterface public void signOut(final String id) {
            // Clears the in-memory token, evicts it from the cache and removes the saved email.
            // After that silentToken returns null, so api answers auth_required until the user
            // signs in again. The reply is ok even if clearToken fails.
            io.execute(() -> {
                String t = token;
                token = null;
                if (t != null) {
                    try { GoogleAuthUtil.clearToken(MainActivity.this, t); } catch (Exception ignored) {}
                }
                prefs.edit().remove("account").apply();
                try { reply(id, new JSONObject().put("ok", true)); } catch (Exception ignored) {}
            });
        }

        /** REST 호출 프록시: path는 /calendar/v3 이하. 401이면 토큰 재발급 후 1회 재시도. */
        @JavascriptInterface
        public void api(final String id, final String method, final String path, final String body) {
            // silentToken(false) may return the cached token. On a 401 it is renewed once and the
            // request is repeated, and whatever that second call returns is passed on. Example: a
            // revoked cached token gives 401, then silentToken(true) clears it and authorizes
            // again, and the retry's status goes to the page.
            io.execute(() -> {
                try {
                    String tok = silentToken(false);
                    if (tok == null) { replyError(id, "auth_required", null); return; }
                    // path is appended unchanged, for example "/users/me/calendarList" becomes
                    // API_BASE + "/users/me/calendarList".
                    Resp r = http(method, API_BASE + path, body, tok);
                    if (r.status == 401) {
                        String tok2 = silentToken(true); // 새로 발급(캐시 폐기)
                        if (tok2 == null) { replyError(id, "auth_required", null); return; }
                        r = http(method, API_BASE + path, body, tok2);
                    }
                    // Any HTTP status, 4xx and 5xx included, comes back as status plus the raw
                    // body string; only failures before a response turn into error codes.
                    reply(id, new JSONObject().put("status", r.status).put("body", r.body));
                } catch (IOException ioe) {
                    replyError(id, "network", ioe.getMessage());
                } catch (ExecutionException ee) {
                    // 토큰 발급 중 구글 API 오류 — 원인을 응답 코드로 번역
                    Throwable c = ee.getCause();
                    // ExecutionException comes from Tasks.await inside silentToken. An
                    // ApiException cause with NETWORK_ERROR maps to network, any other
                    // ApiException to auth_failed with a readable text, and any other cause to
                    // auth_required.
                    if (c instanceof ApiException
                            && ((ApiException) c).getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                        replyError(id, "network", null);
                    } else if (c instanceof ApiException) {
                        replyError(id, "auth_failed", describe((ApiException) c));
                    } else {
                        replyError(id, "auth_required", c != null ? c.getMessage() : null);
                    }
                } catch (TimeoutException te) {
                    // Raised when Tasks.await in silentToken gets no answer within 30 seconds.
                    replyError(id, "network", "응답 시간 초과");
                } catch (Exception e) {
                    replyError(id, "unknown", describe(e));
                }
            });
        }

        /** 업데이트 확인: 업데이트 정보 JSON 을 받아 현재 versionCode 와 비교한다.
         *  주소가 비어 있으면 configured:false. */
        @JavascriptInterface public void checkUpdate(final String id) {
            io.execute(() -> {
                try {
                    // An empty UPDATE_URL means no update source is configured, and the page is
                    // told configured:false rather than given an error.
                    String url = BuildConfig.UPDATE_URL;
                    if (url.isEmpty()) {
                        reply(id, new JSONObject().put("configured", false));
                        return;
                    }
                    // Sent with no Authorization header, since the token argument is null.
                    Resp r = http("GET", url, null, null);
                    // Any status other than 200, for example 404, is reported as a network error
                    // with the text "HTTP 404".
                    if (r.status != 200) { replyError(id, "network", "HTTP " + r.status); return; }
                    JSONObject j = new JSONObject(r.body);
                    // A missing versionCode counts as 0, which never exceeds the installed code of
                    // 0 or more. Example: remote 12 against installed 11 gives available:true.
                    int remote = j.optInt("versionCode", 0);
                    reply(id, new JSONObject()
                            .put("configured", true)
                            .put("available", remote > versionCode())
                            .put("versionName", j.optString("versionName", ""))
                            .put("notes", j.optString("notes", ""))
                            .put("url", j.optString("apkUrl", "")));
                } catch (IOException ioe) {
                    replyError(id, "network", ioe.getMessage());
                } catch (Exception e) {
                    replyError(id, "unknown", e.getMessage());
                }
            });
        }

        /** 화면을 PNG로 갤러리에 저장한다. */
        @JavascriptInterface
        public void saveScreen(final String id, final String srcName) {
            // The view is drawn into a bitmap on the UI thread, then the PNG encoding and writing
            // go to io.
            runOnUiThread(() -> {
                Bitmap bmp;
                try { bmp = captureScreen(); }
                catch (Exception e) { replyError(id, "unknown", e.getMessage()); return; }
                // The write is wrapped in a Runnable so it can run now or later from
                // onRequestPermissionsResult once storage permission is granted.
                Runnable write = () -> io.execute(() -> saveToGallery(id, bmp, srcName));
                // Below Android Q, writing into the public Pictures folder needs
                // WRITE_EXTERNAL_STORAGE; from Q on, saveToGallery goes through MediaStore and
                // skips the request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    // Parked here until onRequestPermissionsResult consumes it, together with the
                    // id to answer on denial.
                    pendingStorage = write;
                    pendingStorageId = id;
                    requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, RC_STORAGE);
                } else write.run();
            });
        }

        /** 화면 이미지를 공유 시트로 보낸다. */
        @JavascriptInterface
        public void shareScreen(final String id, final String srcName) {
            runOnUiThread(() -> {
                Bitmap bmp;
                try { bmp = captureScreen(); }
                catch (Exception e) { replyError(id, "unknown", e.getMessage()); return; }
                // Same capture as saveScreen, but no permission is involved, because shareImage
                // writes only into the app cache.
                io.execute(() -> shareImage(id, bmp, srcName));
            });
        }

        /** HTML 문서를 안드로이드 인쇄 시스템으로 넘긴다. */
        @JavascriptInterface
        public void printHtml(final String id, final String html, final String jobName) {
            // A null or empty jobName falls back to the fixed default name.
            runOnUiThread(() -> printHtmlNow(id, html,
                    jobName == null || jobName.isEmpty() ? "DIT캘린더" : jobName));
        }

        /** https 링크만 바깥 브라우저로 연다. */
        @JavascriptInterface public void openUrl(final String id, final String url) {
            // Only https URLs are opened; anything else is dropped with no reply, since this
            // method takes an id but never answers.
            if (url != null && url.startsWith("https://"))
                runOnUiThread(() -> openExternal(url));
        }

        /** 네이티브 앱 버전 — 설정 화면 하단 표기용. */
        @JavascriptInterface public String appVersion() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Returns text such as "1.2.0 (12)", or an empty string if the package info cannot
                // be read.
                return pi.versionName + " (" + pi.getLongVersionCode() + ")";
            } catch (Exception e) { return ""; }
        }
    }

    /* ============================== 인증 ============================== */

    private String savedAccount() { return prefs.getString("account", ""); }

    /**
     * Binds the calendar scope to one Google account; interactive sign-in, silent renewal and
     * reauth all build their requests here.
     */
    private AuthorizationRequest authRequest(String account) {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(CAL_SCOPE)))
                .setAccount(new Account(account, "com.google"))
                .build();
    }

    /** 계정 선택 기기 UI(누를 때마다 다시 띄워 전환 가능). */
    private void chooseAccount(String id) {
        // pendingId tells onActivityResult which JavaScript call to answer. The saved account, if
        // any, is preselected in the picker.
        pendingId = id;
        String saved = savedAccount();
        Intent pick = AccountManager.newChooseAccountIntent(
                saved.isEmpty() ? null : new Account(saved, "com.google"),
                null, new String[] { "com.google" }, null, null, null, null);
        // If no activity can show the picker, pickFail answers at once and clears pendingId.
        try { startActivityForResult(pick, RC_ACCOUNT); }
        catch (Exception e) { pickFail(id); }
    }

    private void pickFail(String id) {
        pendingId = null;
        replyError(id, "auth_failed", "계정 선택 창을 열 수 없습니다");
    }

    /** 계정 확정 후 승인 창을 띄운다. */
    private void authorizeInteractive(String account, String id) {
        // finishSignIn later reads pendingAccount as the email to store once the token checks out.
        pendingId = id;
        pendingAccount = account;
        AuthorizationRequest req = authRequest(account);
        Identity.getAuthorizationClient(this).authorize(req)
                .addOnSuccessListener(r -> {
                    // hasResolution means the user must still consent; the consent screen's result
                    // returns through onActivityResult with RC_AUTH. Otherwise access is already
                    // granted and the result carries the token.
                    if (r.hasResolution() && r.getPendingIntent() != null) {
                        try {
                            startIntentSenderForResult(r.getPendingIntent().getIntentSender(),
                                    RC_AUTH, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            finishSignIn(null, "auth_failed", e.getMessage());
                        }
                    } else {
                        finishSignIn(r, null, null); // 이미 유효한 토큰 반환
                    }
                })
                .addOnFailureListener(e -> finishSignIn(null, "auth_failed", describe(e)));
    }

    /** 구글 응답 본문에서 사람이 읽을 조각만 뽑는다(진단 표시용). */
    private static String snippet(String body) {
        // For a Google error body such as {"error":{"status":"PERMISSION_DENIED","message":"..."}}
        // this returns "PERMISSION_DENIED ...". Any body that is not such JSON is cut to its first
        // 120 characters.
        if (body == null) return "";
        try {
            JSONObject err = new JSONObject(body).getJSONObject("error");
            return err.optString("status", "") + " " + err.optString("message", "");
        } catch (Exception e) {
            return body.length() > 120 ? body.substring(0, 120) : body;
        }
    }

    /** 예외를 사용자가 읽을 문장으로 번역한다. */
    private static String describe(Exception e) {
        // Google status codes become fixed messages; DEVELOPER_ERROR, NETWORK_ERROR and 12501 have
        // their own texts, and any other code becomes "오류 <code>" plus the message.
        if (e instanceof ApiException) {
            int code = ((ApiException) e).getStatusCode();
            if (code == CommonStatusCodes.DEVELOPER_ERROR) return "앱 등록 정보 불일치(오류 10)";
            if (code == CommonStatusCodes.NETWORK_ERROR) return "네트워크 오류(오류 7)";
            if (code == 12501) return "사용자가 창을 닫음(오류 12501)";
            String msg = e.getMessage();
            return "오류 " + code + (msg != null ? " " + msg : "");
        }
        // Any other exception becomes its class name plus message, for example an
        // IOException("reset") becomes "IOException: reset".
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    /**
     * 인터랙티브 승인 결과를 마무리한다 — 받은 토큰으로 calendarList를 한 번 호출해
     * 검증하고, 401이면 토큰 캐시를 비운 뒤 다시 받아 한 번 더 확인한다.
     */
    private void finishSignIn(AuthorizationResult r, String errCode, String errMsg) {
        // pendingId is taken and cleared first, so a later result for the same flow finds null and
        // is ignored.
        String id = pendingId;
        pendingId = null;
        if (id == null) return;
        if (errCode != null) { replyError(id, errCode, errMsg); return; }
        final String email = pendingAccount;
        // r is non-null here, because every caller that passes no errCode passes a result.
        String tok = r.getAccessToken();
        io.execute(() -> {
            try {
                String good = tok;
                // A calendarList request limited to one item is a small call that proves the token
                // really works for the Calendar API.
                Resp probe = http("GET", API_BASE + "/users/me/calendarList?maxResults=1", null, tok);
                // On 401 the rejected token is evicted, the account is authorized again silently
                // with a 20 second limit, and the new token is probed once more.
                if (probe.status == 401) {
                    // 캐시를 비우고 권한을 다시 받아 새 토큰으로 한 번 더 호출한다
                    try { GoogleAuthUtil.clearToken(MainActivity.this, tok); }
                    catch (Exception ignored) {}
                    AuthorizationResult r2 = Tasks.await(
                            Identity.getAuthorizationClient(this).authorize(authRequest(email)),
                            20, TimeUnit.SECONDS);
                    // If Google now wants fresh consent, the silent path cannot show it, so the
                    // page is told to press re-login again.
                    if (r2.hasResolution() || r2.getAccessToken() == null) {
                        replyError(id, "auth_required",
                                "구글이 새 권한 확인을 요구합니다. [다시 로그인]을 한 번 더 눌러 주세요.");
                        return;
                    }
                    Resp p2 = http("GET", API_BASE + "/users/me/calendarList?maxResults=1", null, r2.getAccessToken());
                    if (p2.status != 200) {
                        replyError(id, "auth_failed", "구글 응답 " + p2.status + " " + snippet(p2.body));
                        return;
                    }
                    good = r2.getAccessToken();
                } else if (probe.status != 200) {
                    replyError(id, "auth_failed", "구글 응답 " + probe.status + " " + snippet(probe.body));
                    return;
                }
                // 검증 통과 — 토큰은 메모리에만, 디스크에는 계정 이메일만 남긴다
                token = good;
                tokenAt = System.currentTimeMillis();
                prefs.edit().putString("account", email).apply();
                reply(id, new JSONObject().put("ok", true).put("email", email));
            } catch (IOException ioe) {
                replyError(id, "network", ioe.getMessage());
            } catch (Exception e) {
                // Also catches the ExecutionException or TimeoutException from Tasks.await in the
                // 401 branch.
                replyError(id, "auth_failed", describe(e));
            }
        });
    }

    @Override protected void onActivityResult(int rc, int res, Intent data) {
        super.onActivityResult(rc, res, data);

        // Result of the account picker started by chooseAccount.
        if (rc == RC_ACCOUNT) {
            String id = pendingId;
            // A closed picker or missing data ends the flow as auth_cancelled, and the reply goes
            // out only if someone is still waiting.
            if (res != RESULT_OK || data == null) {
                pendingId = null;
                if (id != null) replyError(id, "auth_cancelled", "계정 선택 창 닫힘");
                return;
            }
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (account == null || account.isEmpty()) {
                pendingId = null;
                if (id != null) replyError(id, "auth_cancelled", null);
                return;
            }
            // 쥐고 있던 토큰이 딴 계정용일 수 있다 — 비우고 해당 계정으로 승인 창
            token = null;
            authorizeInteractive(account, id);
            return;
        }

        // Results for any other request code are not handled here.
        if (rc != RC_AUTH) return;

        // A consent screen that did not end with RESULT_OK is answered as cancelled. If the intent
        // carries an ApiException, its text replaces the default "권한 창 결과 <res>" message.
        if (res != RESULT_OK) {
            // 승인 창이 성공으로 끝나지 않으면 취소로 응답한다
            String msg = "권한 창 결과 " + res;
            if (data != null) {
                try {
                    Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
                } catch (ApiException ae) {
                    msg = describe(ae);
                }
            }
            finishSignIn(null, "auth_cancelled", msg);
            return;
        }
        // A successful consent result carries the token, which finishSignIn then verifies and
        // stores.
        try {
            AuthorizationResult r =
                    Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
            finishSignIn(r, null, null);
        } catch (ApiException e) {
            finishSignIn(null, "auth_failed", describe(e));
        }
    }

    /**
     * 기기 계정에서 토큰을 조용히 얻는다.
     * @param refresh true면 기존 토큰을 폐기 후 새로 발급(만료/401 복구용)
     * @return 토큰, 또는 권한/계정 문제로 UI 해결이 필요하면 null
     */
    private String silentToken(boolean refresh) throws Exception {
        // With no saved account there is nothing to authorize silently, so the caller must start
        // the UI sign-in.
        String acct = savedAccount();
        if (acct.isEmpty()) return null; // 로그인한 적 없음 → UI 로그인 흐름

        // 발급된 지 45분이 안 된 토큰은 그대로 쓴다
        if (!refresh && token != null
                && System.currentTimeMillis() - tokenAt < 45 * 60 * 1000L) {
            // Example: a token stored at 10:00 is reused at 10:30, but at 10:50 the code falls
            // through and authorizes again.
            return token;
        }
        // On refresh the rejected token is evicted from the Google cache first, so authorize
        // returns a new token instead of the same cached one.
        if (refresh && token != null) {
            try { GoogleAuthUtil.clearToken(this, token); } catch (Exception ignored) {}
            token = null;
        }

        // The 30 second wait can throw ExecutionException or TimeoutException; api turns these
        // into its network and auth error codes.
        AuthorizationResult r = Tasks.await(
                Identity.getAuthorizationClient(this).authorize(authRequest(acct)),
                30, TimeUnit.SECONDS);
        // A result that needs consent cannot be completed without UI, so null makes api reply
        // auth_required.
        if (r.hasResolution()) return null;
        token = r.getAccessToken();
        tokenAt = System.currentTimeMillis();
        return token;
    }

    /* ============================== HTTP ============================== */

    private static class Resp { int status; String body; }

    /**
     * Returns the status and body for every HTTP status; only transport failures throw
     * IOException. A null token sends no Authorization header.
     */
    private static Resp http(String method, String url, String body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 20 second connect and 30 second read limit bound how long an io thread can block on
        // one request.
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        if ("PATCH".equals(method)) {
            // HttpURLConnection은 PATCH를 받지 않아 POST + 메서드 오버라이드 헤더로 보낸다
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            // Example: PATCH is sent as POST with X-HTTP-Method-Override: PATCH, and from here on
            // it also takes the POST branch when there is no body.
            method = "POST";
        }
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null && !body.isEmpty()) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length is the UTF-8 byte count, not the character count, so multi-byte
                // text in the body is sized correctly.
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
            } else if ("POST".equals(method)) {
                // 본문 없는 POST도 길이 0으로 보낸다
                c.setDoOutput(true);
                // A body-less POST still opens and closes the output stream, so the request goes
                // out with a zero Content-Length.
                c.setFixedLengthStreamingMode(0);
                c.getOutputStream().close();
            }
            Resp r = new Resp();
            r.status = c.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null, and then
            // the body becomes an empty string.
            InputStream is = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = is == null ? "" : readAll(is);
            return r;
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            c.disconnect();
        }
    }

    /**
     * Reads 8 KB chunks until the stream ends, closes it, and decodes the collected bytes as UTF-8
     * in one step, so multi-byte characters split across chunks stay whole.
     */
    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return bo.toString("UTF-8");
    }

    /* ============================== 화면 저장 ============================== */

    /** 기기 기본 브라우저 등 외부 앱으로 연다. */
    private void openExternal(String url) {
        // If no app can handle the URL, the exception is ignored and nothing happens.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    private int versionCode() {
        try {
            // Narrowed to int for comparison with the JSON versionCode; 0 if the package info
            // cannot be read.
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 웹뷰를 비트맵으로 그린다. */
    private Bitmap captureScreen() {
        // Uses the WebView's current size. A view not yet laid out has a width or height of 0,
        // which makes createBitmap throw; the bridge callers catch this and reply unknown.
        Bitmap bmp = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // The night-mode bit of the current configuration picks the backdrop colour, because the
        // transparent WebView would otherwise leave empty pixels.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        cv.drawColor(dark ? Color.rgb(15, 21, 19) : Color.WHITE); // 웹뷰 배경이 투명이라 바탕색을 먼저 깐다
        web.draw(cv);
        return bmp;
    }

    /**
     * Only a non-empty srcName is sanitised: \ / : * ? " < > | become "_". A six-digit
     * hour-minute-second stamp is then appended, for example "3/2 일정" at 14:25:30 gives "3_2
     * 일정_142530.png". Two shots within the same second get the same name.
     */
    private static String shotName(String srcName) {
        String base = (srcName == null || srcName.isEmpty()) ? "DIT캘린더" : srcName
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        return base + "_" + new SimpleDateFormat("HHmmss", Locale.KOREA).format(new Date()) + ".png";
    }

    private void saveToGallery(String id, Bitmap bmp, String srcName) {
        try {
            String name = shotName(srcName);
            // From Q on, the image is inserted with IS_PENDING 1 so the gallery hides it while the
            // PNG is written, then IS_PENDING 0 publishes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DIT캘린더");
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // insert can return null, and then nothing has been written and the page gets an
                // error.
                if (uri == null) { replyError(id, "unknown", "갤러리에 파일을 만들 수 없음"); return; }
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
            } else {
                // Before Q the file goes straight into the public Pictures subfolder; the
                // permission was checked in saveScreen.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "DIT캘린더");
                if (!dir.exists() && !dir.mkdirs()) {
                    replyError(id, "unknown", "사진 폴더를 만들 수 없음"); return;
                }
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // Scanning registers the new file so the gallery shows it without waiting for a
                // media rescan.
                MediaScannerConnection.scanFile(this,
                        new String[] { f.getAbsolutePath() }, new String[] { "image/png" }, null);
            }
            // The reply carries the file name that was used, so the page can show it.
            reply(id, new JSONObject().put("ok", true).put("file", name));
        } catch (Exception e) {
            replyError(id, "unknown", e.getMessage());
        }
    }

    /** 캐시 폴더에 이미지를 쓰고 공유 시트로 넘긴다. */
    private void shareImage(String id, Bitmap bmp, String srcName) {
        try {
            // Every earlier capture in the shots cache folder is deleted first, so that folder
            // holds at most the latest shared image.
            File dir = new File(getCacheDir(), "shots");
            if (!dir.exists()) dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) for (File o : old) o.delete(); // 이전 캡처는 지운다
            File f = new File(dir, shotName(srcName));
            try (FileOutputStream fos = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // getUriForFile throws unless a provider is registered under the authority
            // <package>.files with paths covering this folder; the outer catch then replies
            // unknown.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser must start on the UI thread. The ok reply means the chooser was shown,
            // not that anything was shared.
            runOnUiThread(() -> {
                try {
                    startActivity(Intent.createChooser(share, "화면 이미지 공유"));
                    reply(id, new JSONObject().put("ok", true));
                } catch (Exception e) {
                    replyError(id, "unknown", e.getMessage());
                }
            });
        } catch (Exception e) {
            replyError(id, "unknown", e.getMessage());
        }
    }

    private Runnable pendingStorage;
    private String pendingStorageId;

    /**
     * Pending fields are cleared before acting, so each stored request is used at most once. On
     * grant the stored Runnable submits the write to io; otherwise the page gets
     * permission_denied.
     */
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] gr) {
        super.onRequestPermissionsResult(rc, p, gr);
        if (rc != RC_STORAGE) return;
        Runnable r = pendingStorage;
        String id = pendingStorageId;
        pendingStorage = null;
        pendingStorageId = null;
        // grantResults is empty when the request is interrupted, and that case is treated as a
        // denial.
        if (gr.length > 0 && gr[0] == PackageManager.PERMISSION_GRANTED) {
            if (r != null) r.run();
        } else if (id != null) {
            replyError(id, "permission_denied", null);
        }
    }

    /* ============================== 인쇄 ============================== */

    /** 숨김 WebView로 HTML을 그려 PrintManager에 넘긴다. */
    private void printHtmlNow(String id, String html, String jobName) {
        // The field keeps the newest print WebView referenced from the activity while it loads and
        // renders.
        WebView wv = new WebView(this);
        printView = wv;
        // The printed HTML runs with JavaScript off, and every navigation in it is blocked below.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once, so this flag hands only one job to the print
            // system.
            private boolean started = false;
            @Override public void onPageFinished(WebView v, String url) {
                if (started) return;
                started = true;
                try {
                    PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // The job asks for landscape A4, in colour, with no minimum margins.
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build();
                    // Replies ok once the job is handed to PrintManager, not after the user
                    // prints.
                    pm.print(jobName, v.createPrintDocumentAdapter(jobName), attrs);
                    reply(id, new JSONObject().put("ok", true));
                } catch (Exception e) {
                    replyError(id, "unknown", e.getMessage());
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // 인쇄용 페이지에서는 모든 이동을 막는다
                return true;
            }
        });
        // The HTML string is loaded as UTF-8 text with no base URL and no history URL.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /* ============================== JS 응답 ============================== */

    private void reply(String id, JSONObject payload) {
        // Both id and payload are quoted as JavaScript string literals, so the page receives the
        // payload as a string to JSON.parse. Example: id "a1" with {"ok":true} gives
        // window.__nativeCb("a1","{\"ok\":true}").
        final String js = "window.__nativeCb("
                + JSONObject.quote(id) + "," + JSONObject.quote(payload.toString()) + ")";
        // evaluateJavascript must run on the UI thread, so reply can be called from io threads.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Sends {"error":code}, adding "message" only when it is not null; JSON errors while building
     * the payload are swallowed.
     */
    private void replyError(String id, String code, String message) {
        try {
            JSONObject p = new JSONObject().put("error", code);
            if (message != null) p.put("message", message);
            reply(id, p);
        } catch (Exception ignored) {}
    }
}
