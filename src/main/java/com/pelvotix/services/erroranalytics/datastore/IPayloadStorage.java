package com.pelvotix.services.erroranalytics.datastore;

import com.pelvotix.services.erroranalytics.Endpoint;

import java.util.Map;

/**
 * Keeps payloads until they are sent.
 */
public interface IPayloadStorage {

    void store(String payload, Endpoint endpoint);

    /**
     * @return Every stored payload, by its key.
     */
    Map<String, String> getPayloads();

    Endpoint getEndpoint(String key);

    void remove(String key);
}
