package com.pelvotix.services.erroranalytics.remoteservice;

import com.pelvotix.services.erroranalytics.Endpoint;

/**
 * Sends a payload to the error service.
 */
public interface IRemoteService {

    /**
     * @return Whether the payload arrived, may be sent again later, or must not be sent again.
     */
    Status sendPayload(String payload, Endpoint endpoint);
}
