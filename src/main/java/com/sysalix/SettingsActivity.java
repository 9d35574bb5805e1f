/*
 * Section screen adding nothing; routing sends the /users/edit path here.
 */
package com.sysalix;

public class SettingsActivity extends SectionActivity {
}
