/*
 * Captures whether the app is in the foreground, as the caller reports it, and the system's
 * low-memory flag, which is read once at construction; both are serialized as booleans.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.app.ActivityManager;
import android.content.Context;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state at the moment of the error.
 */
public class AppState implements IJSONSerializable {

    private boolean inForeground;
    private boolean lowMemory;

    public AppState(Context context, boolean inForeground) {
        this.inForeground = inForeground;

        // If the memory query fails, the exception is logged and lowMemory keeps its default
        // false, so a state is still built.
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            lowMemory = mi.lowMemory;
        }
        catch (Exception e) {
            Tools.logException(e, "AppState/1");
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("inForeground", inForeground);
        jsonObj.put("lowMemory", lowMemory);

        return jsonObj;
    }
}
