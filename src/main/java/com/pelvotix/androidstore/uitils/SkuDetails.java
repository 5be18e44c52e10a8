/*
 * Keeps one product's details JSON as received and parses only its productId, which is an empty
 * string when the key is absent; malformed JSON throws JSONException.
 */
package com.pelvotix.androidstore.uitils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Play's store lists it.
 */
public class SkuDetails {

    private final String json;
    private final String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getJson() {
        return json;
    }
}
