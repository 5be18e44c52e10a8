package com.pelvotix.services.erroranalytics;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;

import java.util.List;

/**
 * Receives errors from ErrorHandler, whose stacktrace list is never null.
 */
public interface IErrorNotifier {

    void notifyError(String error, String message, List<EAStackTraceElement> stacktrace);

}
