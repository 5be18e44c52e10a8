package com.pelvotix.services.erroranalytics.tools;

import android.util.Log;

public class Tools {

    /**
     * @return Seconds since 1970-01-01 UTC.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Logs an exception together with the place that caught it, such as "sendPayload/1".
     */
    public static void logException(Exception exception, String place) {
        Log.e("SDK-EA-Android", place + ": " + exception.toString());
    }
}
