package com.pelvotix.services.erroranalytics.remoteservice;

/**
 * Outcome of a send. Only a TemporaryError is worth a retry.
 */
public enum Status {
    Success,
    TemporaryError,
    PermanentError
}
