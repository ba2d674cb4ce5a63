package com.quavalio.powerapp.smare8.util;

/**
 * App-wide state shared by the screens and receivers.
 */
public class Constants {

    public static String CURRENT_STATE = "0";

    /** Set once PushStatsTracker has been initialized in this process. */
    public static boolean statsInitialized = false;

    /** The shop's id and the app's key, as the push statistics know them. */
    public static String shopId = AppConfig.ADMIN_ID;
    public static String appKey = "";
}
