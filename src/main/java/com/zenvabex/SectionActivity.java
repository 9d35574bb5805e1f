/*
 * Hosts the app's web view and routes each visited URL to a screen by its path. onCreate picks the
 * site root from constants or the saved DOMAIN preference and configures the web view. It then
 * loads either a deep-linked own-site URL or the INTENT_URL extra. Link taps reach
 * visitProposedToLocationWithAction, which either reloads in place via replaceAction or starts
 * another subclass via presentNewAction. getDefault returns one session for all screens, so every
 * visit first rebinds it to the calling activity and view.
 */
package com.zenvabex;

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
   * URL that a newly started screen loads; presentNewAction sets it and onCreate reads it.
   */
  public static final String INTENT_URL = "intentUrl";

  /**
   * Site root without a trailing slash; routes append paths such as /users/sign_in to it.
   */
  public String BASE_URL;

  public String location;
  /**
   * The DOMAIN key keeps the chosen root between launches; onCreate reads it only when custom_app
   * is false.
   */
  public SharedPreferences settings;

  public TurbolinksView turbolinksView;
  Toolbar toolbar;
  ActionBar actionBar;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    settings = PreferenceManager.getDefaultSharedPreferences(this);
    // %2d only sets a minimum width, so id 10298 prints unchanged, giving host app-10298 under
    // Constant.domain.
    if (Constant.custom_app) {
      BASE_URL = String.format("https://app-%2d.%s", Constant.custom_app_id, Constant.domain);
    } else {
      BASE_URL = settings.getString("DOMAIN", "");
    }

    Log.i(TAG, "STARTED WITH: " + BASE_URL);

    setContentView(R.layout.activity_main);
    WebView wv = TurbolinksSession.getDefault(this).getWebView();

    WebSettings ws = wv.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setGeolocationEnabled(true);
    ws.setUserAgentString(Constant.browser);

    // Geolocation is granted only to origins that isOwnSite accepts, and the final false keeps the
    // grant from being retained.
    wv.setWebChromeClient(new WebChromeClient() {
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, isOwnSite(origin), false);
      }
    });

    turbolinksView = findViewById(R.id.turbolinks_view);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    actionBar.setTitle("");
    actionBar.hide();

    Intent intent = getIntent();
    // Deep links need a VIEW intent whose data has a non-empty host accepted by isOwnSite; every
    // other launch takes the else branch.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getHost() != null && !intent.getData().getHost().equals("") && isOwnSite(intent.getData().toString())) {
      Uri data = intent.getData();
      Log.i(TAG, "LOAD URI INTENT: " + data.toString());

      // Only the host becomes the root; a changed root is saved and the session cold-booted before
      // anything loads.
      String d = "https://" + data.getHost();
      if (!d.equals(this.BASE_URL)) {
        this.BASE_URL = d;
        settings.edit().putString("DOMAIN", BASE_URL).apply();
        TurbolinksSession.getDefault(this).resetToColdBoot();
      }

      // MainActivity restarts in a fresh task that replaces the back stack; finish() only marks
      // this screen to close, so the lines below still run.
      Intent mainIntent = new Intent(this, MainActivity.class);
      mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(mainIntent);
      finish();

      this.location = this.BASE_URL;
      TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);

      Log.i(TAG, "LOAD PATH FURTHER: " + data.getPath());
      // A deeper path is routed like a tapped link once the app scheme becomes https, e.g. path
      // /appointments routes to HistoryActivity.
      if (!data.getPath().equals("/") && !data.getPath().equals("")) {
        visitProposedToLocationWithAction(data.toString().replaceAll("salonbook://", "https://"), "");
      }

    } else {
      try {
        this.location = intent.getStringExtra(INTENT_URL) != null ? intent.getStringExtra(INTENT_URL) : BASE_URL;
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
      } catch (IllegalArgumentException ignored) {
        // If this visit throws IllegalArgumentException, DOMAIN is removed (putString with null
        // deletes the key), the session is cold-booted and an empty location is visited.
        settings.edit().putString("DOMAIN", null).apply();
        TurbolinksSession.getDefault(this).resetToColdBoot();
        this.location = "";
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Another screen may have taken the shared session meanwhile, so it is rebound here and
    // location shown again, allowing a cached snapshot.
    TurbolinksSession.getDefault(this).activity(this).adapter(this).restoreWithCachedSnapshot(true).view(turbolinksView).visit(location);
  }

  @Override
  public void visitCompleted() {
  }

  @Override
  public void requestFailedWithStatusCode(int statusCode) {
    // handleError acts only on 404 and 401.
    handleError(statusCode);
  }

  /**
   * Routes by URL path alone and ignores action; the parameter location shadows the field. The
   * first matching branch wins, hence /users/edit is excluded from the login branch so the
   * settings branch can take it.
   */
  @Override
  public void visitProposedToLocationWithAction(String location, String action) {
    try {
      URL aURL = new URL(location);

      Log.i(TAG, "Processing: " + aURL.getPath());

      /* -----------------------------------------------
       * Start new site
       * -------------------------------------------- */
      if (aURL.getPath().startsWith("/app-new-site/") && isOwnSite("https://" + aURL.getPath().replaceAll("/app-new-site/", ""))) {
        Log.i(TAG, "search");
        BASE_URL = "https://" + aURL.getPath().replaceAll("/app-new-site/", "");
        Log.i(TAG, BASE_URL);
        settings.edit().putString("DOMAIN", BASE_URL).apply();
        actionBar.show();
        TurbolinksSession.getDefault(this).resetToColdBoot();
        replaceAction(BASE_URL + "/");
      /* -----------------------------------------------
       * Signed in, go to original location
       * -------------------------------------------- */
      } else if (aURL.getPath().startsWith("/app-signed-in")) {
        Log.i(TAG, "signed in");
        // Clears back to MainActivity, routes the root (home branch), then routes the URL minus
        // /app-signed-in, so /app-signed-in/appointments opens HistoryActivity; finish() then
        // closes this screen.
        clearActivities();
        visitProposedToLocationWithAction(BASE_URL + "/", "");
        visitProposedToLocationWithAction(location.replaceAll("/app-signed-in", ""), "");
        finish();
      /* -----------------------------------------------
       * Booked in, new view, top nav, base in background, popup page
       * -------------------------------------------- */
      } else if (aURL.getPath().startsWith("/app-booked-in")) {
        Log.i(TAG, "booked in");
        // Clears back to MainActivity, then shows the URL without the marker segment; the
        // retro-pay branch does the same with HistoryActivity.
        clearActivities();
        presentAndReplaceAction(location.replaceAll("/app-booked-in", ""), BookedActivity.class);
      /* -----------------------------------------------
       * Retro pay, base in background, show history
       * -------------------------------------------- */
      } else if (aURL.getPath().startsWith("/app-retro-pay")) {
        Log.i(TAG, "retropaid");
        clearActivities();
        presentAndReplaceAction(location.replaceAll("/app-retro-pay", ""), HistoryActivity.class);
      /* -----------------------------------------------
       * Home, replace
       * -------------------------------------------- */
      } else if (aURL.getPath().equals("/")) {
        Log.i(TAG, "home");
        clearActivities();
        replaceAction(location);
      /* -----------------------------------------------
       * Pop up, replace tab
       * -------------------------------------------- */
      } else if (aURL.getPath().equals("/appointments")) {
        Log.i(TAG, "appointments");
        presentAndReplaceAction(location, HistoryActivity.class);
      /* -----------------------------------------------
       * Pop up
       * -------------------------------------------- */
      } else if (aURL.getPath().startsWith("/users/") && !aURL.getPath().equals("/users/edit")) {
        Log.i(TAG, "need login");
        presentAndReplaceAction(location, LoginActivity.class);
      /* -----------------------------------------------
       * User settings
       * -------------------------------------------- */
      } else if (aURL.getPath().equals("/users/edit")) {
        Log.i(TAG, "settings");
        presentAndReplaceAction(location, SettingsActivity.class);
      /* -----------------------------------------------
       * Present normally (new view)
       * -------------------------------------------- */
      } else {
        // Unmatched paths always open a new MainActivity, even from a MainActivity, stacking one
        // screen per link.
        presentNewAction(location, MainActivity.class);
      }
    } catch (MalformedURLException ignored) {
      // Unparseable URLs count as 404 and reload the site root.
      handleError(404);
    }
  }

  /**
   * 404 reloads the root without a cached snapshot, bypassing replaceAction so location keeps its
   * old value; 401 opens the sign-in page; other codes are ignored.
   */
  private void handleError(int code) {
    if (code == 404) {
      TurbolinksSession.getDefault(this).activity(this).adapter(this).restoreWithCachedSnapshot(false).view(turbolinksView).visit(BASE_URL + "/");
    } else if (code == 401) {
      replaceAction(BASE_URL + "/users/sign_in");
    }
  }

  @Override
  public void pageInvalidated() {
  }

  @Override
  public void onReceivedError(int errorCode) {
    handleError(errorCode);
  }

  @Override
  public void onPageFinished() {
  }

  private void presentNewAction(String loc, Class c) {
    Intent intent = new Intent(this, c);
    intent.putExtra(INTENT_URL, loc);
    startActivity(intent);
  }
  /**
   * Records loc so onRestart can show it again.
   */
  public void replaceAction(String loc) {
    this.location = loc;
    TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
  }
  /**
   * Matches by simple class name: if this screen already is c, loc reloads in place, else a new c
   * starts.
   */
  private void presentAndReplaceAction(String loc, Class c) {
    if ( this.getClass().getSimpleName().equals(c.getSimpleName())) {
      replaceAction(loc);
    } else {
      presentNewAction(loc, c);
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
    // The whole host must match: Constant.domain, quoted so its dots are literal, or any subdomain
    // of word characters and hyphens; a null host, or one ending in the domain text without a dot
    // before it, fails.
    String host = Uri.parse(url).getHost();
    return host != null && host.matches("([\\w-]+\\.)*" + Pattern.quote(Constant.domain));
  }

  public void clearActivities() {
    // CLEAR_TOP brings a MainActivity already in the task forward and closes the screens above it;
    // otherwise a new one starts.
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }
}
