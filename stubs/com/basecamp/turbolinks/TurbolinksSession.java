/*
 * Stand-in for the Turbolinks Android library's TurbolinksSession, which no reachable registry
 * serves: the application's one WebView, shown in the current screen's TurbolinksView. The
 * WebView does the loading; the session hands the page's events to the current adapter.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private static TurbolinksSession defaultInstance;

    private final Context context;
    private final WebView webView;
    private Activity activity;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    private boolean restoreWithCachedSnapshot;
    private boolean coldBootRequested;

    private TurbolinksSession(Context context) {
        this.context = context;
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                adapter.visitProposedToLocationWithAction(url, "advance");
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                adapter.onPageFinished();
                adapter.visitCompleted();
            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                adapter.onReceivedError(errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    adapter.requestFailedWithStatusCode(response.getStatusCode());
                }
            }
        });
    }

    public static TurbolinksSession getDefault(Context context) {
        Context application = context.getApplicationContext();
        // Remade whenever the application context differs, as between Robolectric tests; the
        // library keeps its first session.
        if (defaultInstance == null || defaultInstance.context != application) {
            defaultInstance = new TurbolinksSession(application);
        }
        return defaultInstance;
    }

    public WebView getWebView() {
        return webView;
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public void resetToColdBoot() {
        coldBootRequested = true;
    }

    public void visit(String location) {
        if (activity == null || adapter == null || view == null) {
            throw new IllegalArgumentException("activity, adapter and view must be set before a visit");
        }
        if (webView.getParent() != view) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            view.addView(webView);
        }
        boolean restore = restoreWithCachedSnapshot && !coldBootRequested && location.equals(webView.getUrl());
        restoreWithCachedSnapshot = false;
        coldBootRequested = false;
        if (!restore) {
            // A plain page load; the library sends visits after the first through Turbolinks in
            // the page.
            webView.loadUrl(location);
        }
    }
}
