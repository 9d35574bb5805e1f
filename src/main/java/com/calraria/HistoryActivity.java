/*
 * Empty subclass; routing opens it for /appointments and /app-retro-pay URLs.
 */
package com.calraria;

public class HistoryActivity extends SectionActivity { }
