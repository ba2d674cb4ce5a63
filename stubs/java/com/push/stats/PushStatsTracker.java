/*
 * STAND-IN for the push statistics SDK (outside code that can't be had here), written from
 * NotificationReceiver's calls: it keeps what initialize gives it and logs each push click with
 * those values (tag "PushStatsTracker") instead of sending it to the statistics service.
 */
package com.push.stats;

import android.content.Context;
import android.util.Log;

public class PushStatsTracker {

    private static final String TAG = "PushStatsTracker";
    private static final PushStatsTracker instance = new PushStatsTracker();

    private boolean debug;
    private String deviceId;
    private String appVersion;
    private String shopId;
    private String appKey;
    private String startTime;

    public static PushStatsTracker getInstance() {
        return instance;
    }

    public void initialize(Context context, boolean debug, String deviceId, String appVersion, String shopId,
                           String appKey, String startTime) {
        this.debug = debug;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.shopId = shopId;
        this.appKey = appKey;
        this.startTime = startTime;
        Log.i(TAG, "initialize shop=" + shopId + " device=" + deviceId + " version=" + appVersion + " debug=" + debug);
    }

    /** Records one push click with the values from initialize. */
    public void sendClick(Context context, String pushKey) {
        Log.i(TAG, "click push=" + pushKey + " shop=" + shopId + " appKey=" + appKey + " device=" + deviceId
                + " version=" + appVersion + " since=" + startTime);
    }
}
