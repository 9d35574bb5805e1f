/*
 * Empty subclass; routing opens it for the /users/edit path.
 */
package com.obvalin;

public class SettingsActivity extends SectionActivity { }
