/*
 * Main section screen. After the shared setup, it shows the action bar only when custom_app is
 * false and location is the site root. Its search action forgets the saved site and reloads
 * everything from an empty root.
 */
package com.zenvabex;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.basecamp.turbolinks.TurbolinksSession;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends SectionActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppRater.app_launched(this);
    try {
      URL aURL = new URL(this.location);
      // An empty or unparseable location throws MalformedURLException, which is ignored and leaves
      // the bar hidden.
      if(!Constant.custom_app && (aURL.getPath().equals("/") || aURL.getPath().equals(""))) {
        actionBar.show();
      }
    } catch (MalformedURLException ignored) {
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  public void onSearchAction(MenuItem mi) {
    Log.i("HELLO", "SEARCH CLICK");
    BASE_URL = "";
    settings.edit().putString("DOMAIN", BASE_URL).apply();
    actionBar.hide();
    TurbolinksSession.getDefault(this).resetToColdBoot();
    replaceAction(BASE_URL + "/");
  }
}
