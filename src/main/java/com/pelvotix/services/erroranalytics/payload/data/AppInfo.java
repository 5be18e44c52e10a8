package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's identity, given by the host.
 */
public class AppInfo implements IJSONSerializable {

    private final String id;
    private final String version;

    /**
     * @param id The app's package or bundle id
     * @param version The app's version name
     */
    public AppInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("id", id);
        jsonObj.put("version", version);

        return jsonObj;
    }
}
