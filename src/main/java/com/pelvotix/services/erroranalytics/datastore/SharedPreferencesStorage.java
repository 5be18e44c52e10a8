package com.pelvotix.services.erroranalytics.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvotix.services.erroranalytics.Endpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stores payloads in the app's shared preferences, so payloads stored before a crash are still
 * there on the next launch. Each key is the endpoint's name, "/" and a random id.
 */
public class SharedPreferencesStorage implements IPayloadStorage {

    private final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context) {
        this.preferences = context.getSharedPreferences("SDK-EA-Android.payloads", Context.MODE_PRIVATE);
    }

    @Override
    public void store(String payload, Endpoint endpoint) {
        // commit, not apply: the process may end right after an uncaught exception.
        preferences.edit().putString(endpoint.name() + "/" + UUID.randomUUID(), payload).commit();
    }

    @Override
    public Map<String, String> getPayloads() {
        Map<String, String> payloads = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            payloads.put(entry.getKey(), (String) entry.getValue());
        }
        return payloads;
    }

    @Override
    public Endpoint getEndpoint(String key) {
        return Endpoint.valueOf(key.substring(0, key.indexOf('/')));
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
