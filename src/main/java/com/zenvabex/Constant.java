/*
 * Build settings for one branded app: custom_app_id and domain together form the site host, and
 * browser becomes the web view's user agent.
 */
package com.zenvabex;

public class Constant {
  public static final String app_name = "Sample Nail Studio";
  public static final String app_url = "salonbook://";
  public static final String browser = "Salonbook Android";

  public static final String domain = "salonbook.example";
  public static final String search_url = "";
  public static final Boolean custom_app = true;
  public static final Integer custom_app_id = 10298;
}
