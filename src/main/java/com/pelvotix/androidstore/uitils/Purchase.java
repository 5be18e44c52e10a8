/*
 * Parses Play's purchase JSON for its productId and purchaseToken, and keeps the raw JSON and
 * signature exactly as given, since a signature check needs the JSON text unchanged.
 */
package com.pelvotix.androidstore.uitils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so a purchase without productId or
        // purchaseToken still constructs; only malformed JSON throws.
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
