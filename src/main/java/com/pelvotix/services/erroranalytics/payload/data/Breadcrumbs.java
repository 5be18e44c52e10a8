/*
 * Keeps a bounded, synchronized list of timestamped text entries, drops the oldest when the limit
 * is exceeded, and serializes them as a JSON array.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest breadcrumbs, at most bufferSize of them, oldest first.
 */
public class Breadcrumbs {

    private final LinkedList<JSONObject> buffer = new LinkedList<>();
    private int bufferSize = 20;

    public synchronized void add(String text) {
        try {
            buffer.add(new JSONObject().put("timestamp", Tools.getUnixTime()).put("value", text));
        }
        catch (JSONException e) {
            Tools.logException(e, "add/1");
        }
        trim();
    }

    public synchronized void setBufferSize(int bufferSize) {
        // Negative sizes become 0, which empties the buffer, and shrinking drops the oldest
        // entries at once. Example: with 20 held and the size set to 5, the 15 oldest go.
        this.bufferSize = Math.max(0, bufferSize);
        trim();
    }

    private void trim() {
        while (buffer.size() > bufferSize) {
            buffer.removeFirst();
        }
    }

    public synchronized JSONArray toJSON() {
        return new JSONArray(buffer);
    }
}
