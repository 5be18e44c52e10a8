/*
 * Lets payload parts turn themselves into org.json objects for sending.
 */
package com.pelvotix.services.erroranalytics.payload.serialization;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONSerializable {

    JSONObject toJSON() throws JSONException;
}
