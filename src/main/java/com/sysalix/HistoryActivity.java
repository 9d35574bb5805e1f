/*
 * Section screen adding nothing; routing opens it for appointment and retro-pay URLs.
 */
package com.sysalix;

public class HistoryActivity extends  SectionActivity {}
