/*
 * Section screen adding nothing; routing sends the /users/edit path here.
 */
package com.zenvabex;

public class SettingsActivity extends SectionActivity {
}
