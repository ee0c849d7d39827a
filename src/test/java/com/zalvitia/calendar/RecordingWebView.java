/*
 * Shadow for every WebView in these tests. It keeps each evaluateJavascript script with its
 * callback in two lists of equal length, so AppHost can print the scripts in order and answer the
 * newest callback. Print jobs go to one static list shared by all instances, which AppHost.start()
 * clears.
 */
package com.zalvitia.calendar;

import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * What Robolectric's WebView shadow lacks: a layout, a record of every script with its callback,
 * the page-loaded callback after loadDataWithBaseURL, and a record of each print document.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** "JOB HTML_LENGTH" of each document handed to printing, in this process. */
    static final List<String> printed = new ArrayList<>();

    @RealObject private WebView self;
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs the framework's own setFrame, so the view gets real bounds in layout.
        return self.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        // The callback can be null; it is stored anyway, so the two lists keep the same index for
        // each script.
        callbacks.add(callback);
    }

    @Implementation @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        performSuccessfulPageLoadClientCallbacks(); // the load below then posts onPageFinished
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String jobName) {
        // The length is taken from the last loadDataWithBaseURL, so a document must be loaded
        // before printing. For example, "<p>x</p>" gives 8. Returning null means nothing is really
        // printed.
        printed.add(jobName + " " + getLastLoadDataWithBaseURL().data.length());
        return null;
    }
}
