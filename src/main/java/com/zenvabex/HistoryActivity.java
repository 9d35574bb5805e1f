/*
 * Section screen adding nothing; routing opens it for appointment and retro-pay URLs.
 */
package com.zenvabex;

public class HistoryActivity extends  SectionActivity {}
