/*
 * Empty subclass; routing opens it for the /users/edit path.
 */
package com.calraria;

public class SettingsActivity extends SectionActivity { }
