/*
 * Screen for /app-booked-in routes; after the shared SectionActivity setup it calls
 * AppRater.check_and_prompt_rating.
 */
package com.calraria;

import android.os.Bundle;

public class BookedActivity extends SectionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppRater.check_and_prompt_rating(this);
    }
}
