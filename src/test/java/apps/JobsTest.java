/*
 * Runs the app's jobs once for each brand's package, deep-link scheme and site. It drives
 * activities through LaunchTest's start and created helpers and the one WebView that its webView
 * helper returns. Most tests call the WebView's client directly, as the page would. They then
 * check the outcome through Robolectric: the last URL loaded, the activities started since the
 * last drain, the DOMAIN default preference and the latest alert dialog. The rating tests set the
 * "apprater" preferences and reach the dialog through a booking.
 */
package apps;

import static apps.LaunchTest.created;
import static apps.LaunchTest.start;
import static apps.LaunchTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the apps, on each of the two copies of the code (com.sysalix and com.obvalin). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest {
  /**
   * Each row gives, in order, the constructor's package, scheme and site, and {0} names each run
   * after its package.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> brands() {
    return Arrays.asList(new Object[][] {
        {"com.sysalix", "salonbook", "https://app-6038.salonbook.example"},
        {"com.obvalin", "bookingapp", "https://app-10142.bookingapp.example"}});
  }

  private final String pkg;
  private final String scheme;
  private final String site;

  public JobsTest(String pkg, String scheme, String site) {
    this.pkg = pkg;
    this.scheme = scheme;
    this.site = site;
  }

  /**
   * Every call builds a new MainActivity through setup(), and LaunchTest shows that each such
   * start counts as one launch in "apprater".
   */
  private Activity main() throws Exception {
    return start(pkg + ".MainActivity", new Intent(Intent.ACTION_MAIN));
  }

  /**
   * This is the client installed on the shared WebView, so calling it runs the app's own handling
   * of a page event.
   */
  private WebViewClient client(Activity activity) {
    return shadowOf(webView(activity)).getWebViewClient();
  }

  private String loaded(Activity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  /**
   * The value is null while the preference was never written; searchResetsTheSite expects an empty
   * string after a search.
   */
  private String domain() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("DOMAIN", null);
  }

  /** The activities started since the last call, in order: each its class and page, or the Uri it views. */
  private List<String> started() {
    List<String> names = new ArrayList<>();
    Intent i;
    // getNextStartedActivity hands back the newest intent first, so putting each name at the front
    // leaves the list in start order.
    while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      // An intent with no component, such as the store's market Uri, is named by its data.
      // Otherwise the class loses its package, so com.sysalix.HistoryActivity becomes
      // HistoryActivity.
      String name = i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName().replace(pkg + ".", "");
      if (i.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
        name += " in a new task";
      }
      // The intentUrl extra follows after one space, and book() splits on that space to recover
      // it.
      names.add(0, i.getStringExtra("intentUrl") == null ? name : name + " " + i.getStringExtra("intentUrl"));
    }
    return names;
  }

  private void follow(Activity activity, String url) {
    // Drains the activities started so far, so the next started() sees only what this URL causes.
    started();
    client(activity).shouldOverrideUrlLoading(webView(activity), url);
  }

  @Test
  public void linksFollowedInThePageOpenTheScreensTheyName() throws Exception {
    Activity main = main();
    // Each row is a path and then the screens it should start, in order. For example,
    // "/app-signed-in/appointments" starts MainActivity twice and then HistoryActivity on the
    // site's appointments page.
    String[][] routes = {
        {"/app-booked-in/bookings/7", "MainActivity", "BookedActivity " + site + "/bookings/7"},
        {"/app-retro-pay/pay", "MainActivity", "HistoryActivity " + site + "/pay"},
        {"/appointments", "HistoryActivity " + site + "/appointments"},
        {"/users/sign_in", "LoginActivity " + site + "/users/sign_in"},
        {"/users/edit", "SettingsActivity " + site + "/users/edit"},
        {"/services", "MainActivity " + site + "/services"},
        {"/", "MainActivity"},
        {"/app-signed-in/appointments", "MainActivity", "MainActivity", "HistoryActivity " + site + "/appointments"}};
    for (String[] route : routes) {
      follow(main, site + route[0]);
      assertEquals(route[0], Arrays.asList(route).subList(1, route.length), started());
    }
    assertTrue(main.isFinishing());
  }

  @Test
  public void pagesShownInPlace() throws Exception {
    Activity main = main();
    follow(main, site + "/");
    assertEquals(site + "/", loaded(main));

    // An app-new-site host outside the brand's domain leaves DOMAIN unset and opens as an ordinary
    // page in a new MainActivity. The next one, followed from another origin, switches DOMAIN and
    // loads the new site's root in place.
    follow(main, site + "/app-new-site/app-5.example.net");
    assertNull(domain());
    assertEquals(Arrays.asList("MainActivity " + site + "/app-new-site/app-5.example.net"), started());

    follow(main, "https://other.example/app-new-site/app-5." + scheme + ".example");
    assertEquals("https://app-5." + scheme + ".example", domain());
    assertEquals("https://app-5." + scheme + ".example/", loaded(main));
    assertTrue(main.getActionBar().isShowing());

    follow(main, "not a url");
    assertEquals("https://app-5." + scheme + ".example/", loaded(main));
    assertEquals(Arrays.asList(), started());
  }

  @Test
  public void screensOpenTheirOwnPage() throws Exception {
    Activity history = start(pkg + ".HistoryActivity", new Intent().putExtra("intentUrl", site + "/appointments"));
    assertEquals(site + "/appointments", loaded(history));
    follow(history, site + "/appointments");
    assertEquals(Arrays.asList(), started());
    assertEquals(site + "/appointments", loaded(history));
  }

  @Test
  public void deepLinksSwitchTheSiteAndRouteTheirPath() throws Exception {
    String app9 = "app-9." + scheme + ".example";
    Activity link = start(pkg + ".MainActivity", new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + app9 + "/appointments")));
    assertEquals("https://" + app9, domain());
    assertEquals(Arrays.asList("MainActivity in a new task", "HistoryActivity https://" + app9 + "/appointments"), started());
    assertTrue(link.isFinishing());

    String app8 = "app-8." + scheme + ".example";
    start(pkg + ".MainActivity", new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + app8)));
    assertEquals("https://" + app8, domain());
    assertEquals(Arrays.asList("MainActivity in a new task"), started());

    // An empty host and a host outside the brand's domain are both refused. DOMAIN keeps app-8
    // from the link before, the brand's own site loads, and the activity stays open.
    for (String other : new String[] {":///appointments", "://app-7.example.net/appointments"}) {
      Activity notSwitched = start(pkg + ".MainActivity", new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + other)));
      assertEquals(other, "https://" + app8, domain());
      assertEquals(other, site, loaded(notSwitched));
      assertEquals(other, Arrays.asList(), started());
      assertFalse(other, notSwitched.isFinishing());
    }
  }

  @Test
  public void errorsReloadHomeOrAskToSignIn() throws Exception {
    Activity main = main();
    WebView wv = webView(main);
    // Every method of this proxy answers true, so isForMainFrame is true and the client passes the
    // status on.
    WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> true);
    // A 500 reloads the site without a trailing slash, a 404 loads its root, and a 401 through
    // onReceivedError loads the sign-in page.
    client(main).onReceivedHttpError(wv, mainFrame, new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
    assertEquals(site, loaded(main));
    client(main).onReceivedHttpError(wv, mainFrame, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertEquals(site + "/", loaded(main));
    client(main).onReceivedError(wv, 401, "Unauthorized", site + "/appointments");
    assertEquals(site + "/users/sign_in", loaded(main));
  }

  @Test
  public void searchResetsTheSite() throws Exception {
    Activity main = main();
    follow(main, "https://other.example/app-new-site/app-5." + scheme + ".example");
    Toolbar toolbar = main.findViewById(com.sysalix.R.id.toolbar);
    assertTrue(toolbar.getMenu().performIdentifierAction(com.sysalix.R.id.action_search, 0));
    assertEquals("", domain());
    assertEquals("/", loaded(main));
    assertFalse(main.getActionBar().isShowing());
  }

  @Test
  public void comingBackShowsThePageAgain() throws Exception {
    ActivityController<? extends Activity> controller = created(pkg + ".MainActivity", new Intent(Intent.ACTION_MAIN));
    Activity main = controller.get();
    Activity history = start(pkg + ".HistoryActivity", new Intent().putExtra("intentUrl", site + "/appointments"));
    assertSame(history.findViewById(com.sysalix.R.id.turbolinks_view), webView(main).getParent());
    // Main was made with created rather than start so that its lifecycle can be driven here.
    // Opening History moved the shared WebView into History's turbolinks_view, so coming back to
    // main must take it back and show the site.
    controller.pause().stop().restart().start().resume();
    assertSame(main.findViewById(com.sysalix.R.id.turbolinks_view), webView(main).getParent());
    assertEquals(site, loaded(main));
  }

  /** Launches the app, and dates its first launch that many days back. */
  private void launched(int times, long firstLaunchDaysAgo) throws Exception {
    // Each main() counts one launch. The stamp written afterwards replaces the first-launch time
    // those launches set, so launched(1, 3) leaves one launch dated three days back.
    for (int i = 0; i < times; i++) {
      main();
    }
    SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - firstLaunchDaysAgo * DateUtils.DAY_IN_MILLIS).apply();
  }

  /** A launch and a booking, as the site asks for it; the rating dialog it shows, if any. */
  private AlertDialog book() throws Exception {
    Activity main = main();
    follow(main, site + "/app-booked-in/bookings/7");
    List<String> screens = started();
    // The last started screen is "BookedActivity <url>", and the URL after the space becomes that
    // screen's intentUrl.
    start(pkg + ".BookedActivity", new Intent().putExtra("intentUrl", screens.get(screens.size() - 1).split(" ")[1]));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog.reset();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  @Test
  public void ratingIsAskedFromTheThirdLaunchAndThirdDay() throws Exception {
    // One launch dated three days back meets the day rule, so only the launch count holds back the
    // first booking's dialog. The next booking's launch brings the count to three or more.
    // Re-dating the first launch to two days back then puts due a day ahead.
    launched(1, 3);
    assertNull(book());
    assertNotNull(book());
    launched(0, 2);
    assertNull(book());
  }

  @Test
  public void rateNowOpensTheStorePageOnce() throws Exception {
    launched(2, 3);
    AlertDialog dialog = book();
    assertTrue(shadowOf(dialog).getTitle().toString().contains(pkg.equals("com.sysalix") ? "Sample Salon" : "Corner Barbers"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog delivers the button's listener through the main looper, so idling the looper runs
    // the click before started() looks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("market://details?id=" + pkg), started());
    assertNull(book());

    // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that no
    // activity can take, and AppRater catches it. So once the flag is cleared by hand, the click
    // starts nothing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", false).apply();
    book().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(), started());
  }

  @Test
  public void laterAsksAgainAndNoThanksNever() throws Exception {
    launched(2, 3);
    // Later leaves dontshowagain unset, so the next booking shows the dialog again. No, thanks
    // sets the flag, and neither button starts anything.
    book().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    book().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals(Arrays.asList(), started());
    assertNull(book());
  }
}
