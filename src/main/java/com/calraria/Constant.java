/*
 * Build-time branding values read by the activities: user-agent, platform domain, deep-link scheme
 * prefix, and the id that, with custom_app set, fixes the site URL.
 */
package com.calraria;

public class Constant {
    public static final String app_name = "Oak and Pine";
    public static final String browser = "Bookingapp Android";
    public static final String domain = "bookingapp.example";
    public static final String app_url = "bookingapp://";
    public static final String search_url = "";
    public static final Boolean custom_app = true;
    public static final Integer custom_app_id = 10266;
}
