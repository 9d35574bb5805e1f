/*
 * Runs a Turbolinks web session inside an activity and sends each proposed visit to a screen
 * chosen by its URL path. onCreate settles the base site from the build constants or the saved
 * DOMAIN preference, configures the WebView, then visits an own-site deep link, a URL from the
 * intent extra, or the base site. Turbolinks calls the adapter methods, and
 * visitProposedToLocationWithAction chooses between loading in place, opening another
 * SectionActivity subclass, or switching sites. BASE_URL, location and the DOMAIN preference are
 * shared state rewritten along several of these paths.
 */
package com.obvalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class SectionActivity extends AppCompatActivity implements TurbolinksAdapter {
    private static final String TAG = "MainActivity";

    /**
     * Intent extra key holding the URL a newly started screen visits first; onCreate reads it.
     */
    public static final String INTENT_URL = "intentUrl";

    public TurbolinksView turbolinksView;
    /**
     * URL most recently given to the session by this activity; onRestart visits it again.
     */
    public String location;
    /**
     * Root of the current site, built here without a trailing slash, so paths like /users/sign_in
     * are appended to it.
     */
    public String BASE_URL;

    Toolbar toolbar;
    ActionBar actionBar;
    public SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = PreferenceManager.getDefaultSharedPreferences(this);


        if (Constant.custom_app) {
            BASE_URL = String.format("https://app-%2d.%s", Constant.custom_app_id, Constant.domain);
        }
        else {
            // Uses Constant.search_url until a site has been saved.
            BASE_URL = settings.getString("DOMAIN", Constant.search_url);
        }

        Log.i(TAG, "STARTED WITH: " + BASE_URL);

        setContentView(R.layout.activity_main);

        // This WebView belongs to the library's default session, reused by every activity here, so
        // these settings apply to all screens.
        WebView turbolinksWebView = TurbolinksSession.getDefault(this).getWebView();
        WebSettings websettings = turbolinksWebView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setGeolocationEnabled(true);
        websettings.setUserAgentString(Constant.browser);
        // Grant geolocation to the brand's own sites without prompting
        turbolinksWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to origins whose host passes isOwnSite; the final false
                // keeps WebView from retaining the choice.
                callback.invoke(origin, isOwnSite(origin), false);
            }
        });

        turbolinksView = findViewById(R.id.turbolinks_view);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        // Hidden by default; MainActivity and the new-site route may show it.
        actionBar.hide();

        Intent i = getIntent();
        boolean processed_url = false;

        // Deep-link branch: taken only for a VIEW intent whose data has a non-empty host under the
        // brand domain.
        if (i.getAction() == Intent.ACTION_VIEW && i.getData().getHost() != null && !i.getData().getHost().equals("") && isOwnSite(i.getData().toString())) {
            Uri url = i.getData();
            Log.i(TAG, "LOAD URI INTENT: " + url.toString());

            String new_url = "https://" + url.getHost();

            // Only a different site saves the new DOMAIN and resets the session to a cold boot.
            if (!new_url.equals(BASE_URL)) {
                BASE_URL = new_url;
                settings.edit().putString("DOMAIN", BASE_URL).apply();
                TurbolinksSession.getDefault(this).resetToColdBoot();
            }

            Intent new_i = new Intent(this, MainActivity.class);
            // Relaunches the app as a new task rooted at MainActivity, then closes this screen.
            new_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(new_i);
            this.finish();

            location = BASE_URL;
            TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);

            Log.i(TAG, "LOAD PATH FURTHER: " + url.getPath());
            if (!url.getPath().equals("/") && !url.getPath().equals("")) {
                String rest_url = url.toString().replaceAll(Constant.app_url, "https://");
                visitProposedToLocationWithAction(rest_url, "");
            }
            processed_url = true;
        }


        if (!processed_url) {
            try {
                // A URL in the intent extra is preferred over the base site.
                if (i.getStringExtra(INTENT_URL) != null)
                    location = i.getStringExtra(INTENT_URL);
                else
                    location = BASE_URL;
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
            } catch (IllegalArgumentException e) {
                settings.edit().putString("DOMAIN", null).apply();
                TurbolinksSession.getDefault(this).resetToColdBoot();
                location = Constant.search_url;
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
            }
        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Binds the shared session back to this activity, adapter and view, as another screen may
        // hold it, and revisits location from the cached snapshot.
        TurbolinksSession.getDefault(this).activity(this).adapter(this).restoreWithCachedSnapshot(true).view(turbolinksView).visit(location);
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onReceivedError(int errorCode) {
        // Both WebView errors and HTTP status failures are handled by handleError.
        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {

    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }

    @Override
    public void visitCompleted() {

    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        try {
            URL parsedUrl = new URL(location);
            Log.i(TAG, "Processing: " + parsedUrl.getPath());
            if (parsedUrl.getPath().startsWith("/app-new-site/") && isOwnSite("https://" + parsedUrl.getPath().replaceAll("/app-new-site/", ""))) {
                Log.i(TAG, "search");
                BASE_URL = "https://" + parsedUrl.getPath().replaceAll("/app-new-site/", "");
                Log.i(TAG, BASE_URL);
                settings.edit().putString("DOMAIN", BASE_URL).apply();
                actionBar.show();
                TurbolinksSession.getDefault(this).resetToColdBoot();
                replaceAction(BASE_URL + "/");
            } else if (parsedUrl.getPath().startsWith("/app-signed-in")) {
                Log.i(TAG, "signed in");
                // Passes the site root and then the stripped URL back through this method, then
                // finishes this screen.
                clearActivities();
                visitProposedToLocationWithAction(BASE_URL + "/", "");
                visitProposedToLocationWithAction(location.replaceAll("/app-signed-in", ""), "");
                finish();
            } else if (parsedUrl.getPath().startsWith("/app-booked-in")) {
                Log.i(TAG, "booked in");
                clearActivities();
                presentAndReplaceAction(location.replaceAll("/app-booked-in",""), BookedActivity.class);
            } else if (parsedUrl.getPath().startsWith("/app-retro-pay")) {
                Log.i(TAG, "retropaid");
                clearActivities();
                presentAndReplaceAction(location.replaceAll("/app-retro-pay",""), HistoryActivity.class);
            } else if (parsedUrl.getPath().equals("/")) {
                Log.i(TAG, "home");
                clearActivities();
                replaceAction(location);
            } else if (parsedUrl.getPath().equals("/appointments")) {
                Log.i(TAG, "appointments");
                presentAndReplaceAction(location, HistoryActivity.class);
            } else if (parsedUrl.getPath().startsWith("/users/") && !parsedUrl.getPath().equals("/users/edit")) {
                Log.i(TAG, "need login");
                presentAndReplaceAction(location, LoginActivity.class);
            } else if (parsedUrl.getPath().equals("/users/edit")) {
                Log.i(TAG, "settings");
                presentAndReplaceAction(location, SettingsActivity.class);
            } else {
                // Any remaining path opens a new MainActivity carrying the URL as its extra.
                presentNewAction(location, MainActivity.class);
            }
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed is handled as a 404.
            handleError(404);
        }
    }

    private void handleError(int code) {
        // 404 reloads the site root without a cached snapshot; 401 loads the sign-in page; other
        // codes do nothing.
        if (code == 404) {
            TurbolinksSession.getDefault(this).activity(this).adapter(this).restoreWithCachedSnapshot(false).view(turbolinksView).visit(BASE_URL + "/");
        } else if (code == 401) {
            replaceAction(BASE_URL + "/users/sign_in");
        }
    }

    private void presentNewAction(String loc, Class activityClass) {
        Intent i = new Intent(this, activityClass);
        i.putExtra(INTENT_URL, loc);
        startActivity(i);
    }

    public void replaceAction(String loc) {
        location = loc;
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
    }

    private void presentAndReplaceAction(String loc, Class activityClass) {
        // A matching screen class by simple name visits in place, e.g. /users/edit inside
        // SettingsActivity; otherwise a new screen is started.
        if (this.getClass().getSimpleName().equals(activityClass.getSimpleName())) {
            replaceAction(loc);
        } else {
            presentNewAction(loc, activityClass);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    // Sites on the brand's own booking platform (Constant.domain and its hosts)
    private static boolean isOwnSite(String url) {
        // Accepts the domain or any dotted subdomain: "app-1.bookingapp.example" and
        // "bookingapp.example" pass, "xbookingapp.example" fails, and a hostless URL fails.
        String host = Uri.parse(url).getHost();
        return host != null && host.matches("([\\w-]+\\.)*" + Pattern.quote(Constant.domain));
    }

    public void clearActivities() {

        // CLEAR_TOP drops every activity above an existing MainActivity in the task, leaving it on
        // top.
        Intent backIntent = new Intent(getApplicationContext(), MainActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backIntent);

    }
}
