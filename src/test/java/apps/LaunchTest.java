/*
 * Starts each brand's MainActivity the way the launcher does and checks the shared Turbolinks
 * WebView it sets up. The checks cover the site loaded, where the WebView sits, its settings and
 * user agent, the hidden toolbar, the first counted launch, and which origins are granted
 * location. The static helpers created, start and webView are also the ones JobsTest builds on.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toolbar;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start of each app: its MainActivity, launched as Android launches it, opens its brand's site. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void sysalix() throws Exception {
    launch("com.sysalix", "https://app-6038.salonbook.example", "Salonbook Android");
  }

  @Test
  public void zenvabex() throws Exception {
    launch("com.zenvabex", "https://app-10298.salonbook.example", "Salonbook Android");
  }

  @Test
  public void obvalin() throws Exception {
    launch("com.obvalin", "https://app-10142.bookingapp.example", "Bookingapp Android");
  }

  @Test
  public void calraria() throws Exception {
    launch("com.calraria", "https://app-10266.bookingapp.example", "Bookingapp Android");
  }

  /**
   * setClassName points the intent at the named class, and Class.forName loads that class by name,
   * so one helper serves every brand. setup() takes the activity through create, start and resume
   * before returning.
   */
  static ActivityController<? extends Activity> created(String className, Intent intent) throws Exception {
    intent.setClassName(RuntimeEnvironment.getApplication(), className);
    return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup();
  }

  static Activity start(String className, Intent intent) throws Exception {
    return created(className, intent).get();
  }

  /**
   * getDefault keeps one session per application context, so every screen in a test gets the same
   * WebView, and each test's new application gets a new one.
   */
  static WebView webView(Activity activity) {
    return TurbolinksSession.getDefault(activity).getWebView();
  }

  private static void launch(String pkg, String site, String browser) throws Exception {
    Activity main = start(pkg + ".MainActivity", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    WebView wv = webView(main);
    assertEquals(site, shadowOf(wv).getLastLoadedUrl());
    assertSame(main.findViewById(com.sysalix.R.id.turbolinks_view), wv.getParent());
    WebSettings ws = wv.getSettings();
    assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled());
    assertEquals(browser, ws.getUserAgentString());
    Toolbar toolbar = main.findViewById(com.sysalix.R.id.toolbar);
    assertEquals(View.GONE, toolbar.getVisibility());
    assertEquals("", toolbar.getTitle().toString());
    // Each start of MainActivity counts as exactly one launch.
    assertEquals(1, main.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    boolean[] granted = new boolean[2];
    // The brand's own site is granted location without the grant being retained, while another
    // origin is refused.
    shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt(site + "/", (origin, allow, retain) -> granted[0] = allow && !retain);
    shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> granted[1] = allow);
    assertTrue(granted[0] && !granted[1]);
  }
}
