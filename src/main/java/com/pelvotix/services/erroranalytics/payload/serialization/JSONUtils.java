/*
 * Converts a list of serializable items into a JSON array in list order, and a string map into a
 * JSON object; any item's JSONException stops the conversion.
 */
package com.pelvotix.services.erroranalytics.payload.serialization;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONArray listToJSONArray(List<? extends IJSONSerializable> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (IJSONSerializable item : list) {
            jsonArray.put(item.toJSON());
        }
        return jsonArray;
    }

    public static JSONObject mapToJSONObject(Map<String, String> map) {
        return new JSONObject(map);
    }
}
