/*
 * Bundles one error occurrence (type, message, severity, stack trace, and the app, device, state
 * and breadcrumb context) and serializes it into a single JSON object. The constructor only stamps
 * the creation time and stores the references it is given; all nested serialization, including
 * breadcrumbs and metadata, happens when toJSON runs.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.util.Log;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.payload.serialization.JSONUtils;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error event which can be serialized to JSON.
 */
public class Event implements IJSONSerializable{

    // ---------- Fields ----------
    private long createdAt;
    private Severity severity;
    private String gameUserId;
    private AppInfo appInfo;
    private String errorType;
    private String message;
    private List<EAStackTraceElement> stacktrace;
    private Breadcrumbs breadcrumbs;
    private Map<String, String> metaData;
    private AppState appState;
    private DeviceInfo deviceInfo;

    // ---------- Constructors ----------

    public Event(String errorType, String errorMessage, String gameUserId,  Severity severity, AppInfo application, List<EAStackTraceElement> stackTrace, Breadcrumbs breadcrumbs, Map<String, String> metaData, DeviceInfo deviceInfo, AppState appState) {

        // If the clock lookup throws, the error is logged and createdAt stays 0 so the event is
        // still built.
        try {
            createdAt = Tools.getUnixTime();
        }
        catch(Exception e) {
            Log.e("SDK-EA-Android", e.toString());
        }

        this.errorType = errorType;
        this.message = errorMessage;
        this.severity = severity;
        this.appInfo = application;
        this.stacktrace = stackTrace;
        this.breadcrumbs = breadcrumbs;
        this.metaData = metaData;
        this.appState = appState;
        this.deviceInfo = deviceInfo;
        this.gameUserId = gameUserId;
    }

    // ---------- Public methods ----------

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("createdAt", createdAt);
        // Enum name lowercased, e.g. Fatal becomes "fatal"; a null severity throws
        // NullPointerException here.
        jsonObj.put("severity", severity.toString().toLowerCase());
        jsonObj.put("userId", gameUserId);
        // appInfo, breadcrumbs, appState and deviceInfo are dereferenced without null checks, so
        // each must be non-null; a null gameUserId, errorType or message just leaves that key out.
        jsonObj.put("app", appInfo.toJSON());
        jsonObj.put("errorType", errorType);
        jsonObj.put("message", message);

        JSONArray jsonStacktrace = JSONUtils.listToJSONArray(stacktrace);
        jsonObj.put("stacktrace", jsonStacktrace);

        jsonObj.put("breadcrumbs", breadcrumbs.toJSON());
        jsonObj.put("metaData", JSONUtils.mapToJSONObject(metaData));

        jsonObj.put("appState", appState.toJSON());
        jsonObj.put("device", deviceInfo.toJSON());

        return jsonObj;
    }

    // ---------- Nested classes ----------

    public enum Severity {
        /**
         * Each constant's lowercased name is the severity value sent in the payload.
         */
        Fatal,
        Error,
        Warning
    }
}
