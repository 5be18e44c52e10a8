package com.pelvotix.services.erroranalytics.globalerrorhandling;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of a stacktrace. The file name may be null and the line negative when unknown.
 */
public class EAStackTraceElement implements IJSONSerializable {

    private final String file;
    private final String method;
    private final int line;

    public EAStackTraceElement(String file, String method, int line) {
        this.file = file;
        this.method = method;
        this.line = line;
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("file", file);
        jsonObj.put("method", method);
        jsonObj.put("line", line);

        return jsonObj;
    }
}
