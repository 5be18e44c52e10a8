/*
 * Holds the game id, fixed at construction, and the user and device ids, which are set later, and
 * writes all three into one JSON object.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SBS ids of the game, its player and the player's device.
 */
public class SBSInfo implements IJSONSerializable {

    private final String gameId;
    private String userId;
    private String deviceId;

    public SBSInfo(String gameId) {
        this.gameId = gameId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("gameId", gameId);
        // JSONObject.put with a null value removes the key, so an id that was never set is left
        // out of the JSON rather than written as null.
        jsonObj.put("userId", userId);
        jsonObj.put("deviceId", deviceId);

        return jsonObj;
    }
}
