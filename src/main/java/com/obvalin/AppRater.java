/*
 * Counts app launches and, from the third one and three days after the first, shows a dialog
 * asking for a store rating. Both methods share the private "apprater" preferences: app_launched
 * writes launch_count and date_firstlaunch, and check_and_prompt_rating only reads them. The
 * caller therefore runs app_launched on each launch and the check wherever the prompt may appear.
 * The Rate now and No, thanks buttons set dontshowagain, which stops both methods.
 */
package com.obvalin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

public class AppRater {
    private static final String APP_PNAME = "com.obvalin";
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // getLong falls back to 0, so the first call stores 1 and each later call adds one.
        editor.putLong("launch_count", prefs.getLong("launch_count", 0) + 1);
        if (prefs.getLong("date_firstlaunch", 0) == 0) {
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void check_and_prompt_rating(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The sum is long because DAY_IN_MILLIS is long, so a first launch stamped at T gives due
        // = T + 3 × 86,400,000 = T + 259,200,000 ms.
        long due = prefs.getLong("date_firstlaunch", 0) + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS;
        // With three launches but only two days gone, now is still below due and nothing shows.
        if (prefs.getBoolean("dontshowagain", false) || prefs.getLong("launch_count", 0) < LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() < due) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate " + Constant.app_name)
                .setMessage("If you enjoy using " + Constant.app_name + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        try {
                            // APP_PNAME forms the store Uri, so the page opened is the one for
                            // com.obvalin.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                            // No store on this device: nothing to open
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
