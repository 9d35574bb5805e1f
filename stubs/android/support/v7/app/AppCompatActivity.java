/*
 * Stand-in for the Android support library's AppCompatActivity (appcompat-v7), which no
 * reachable registry serves: only the members this project calls, handed on to the
 * framework's own Activity and its action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // A new wrapper on each call; AppCompat returns the same bar each time.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
