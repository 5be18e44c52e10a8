/*
 * Combines an Event and the SBS info into the JSON object for the error endpoint, under the keys
 * event and sbs.
 */
package com.pelvotix.services.erroranalytics.payload;

import com.pelvotix.services.erroranalytics.payload.data.Event;
import com.pelvotix.services.erroranalytics.payload.data.SBSInfo;
import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is posted to the error endpoint: the event and the SBS info.
 */
public class ErrorPayload implements IJSONSerializable {

    private final Event event;
    private final SBSInfo sbsInfo;

    public ErrorPayload(Event event, SBSInfo sbsInfo) {
        this.event = event;
        this.sbsInfo = sbsInfo;
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        // Both parts are serialized again on each call; a null event or sbsInfo throws
        // NullPointerException here.
        jsonObj.put("event", event.toJSON());
        jsonObj.put("sbs", sbsInfo.toJSON());

        return jsonObj;
    }
}
