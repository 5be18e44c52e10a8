package com.pelvotix.services.erroranalytics;

/**
 * The collector endpoint a payload is posted to.
 */
public enum Endpoint {
    Error,
    Start
}
