/*
 * Contract through which ErrorHandler passes uncaught exceptions (Fatal) and app-reported errors
 * (Error) into ErrorAnalytics.
 */
package com.pelvotix.services.erroranalytics;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.payload.data.Event;

import java.util.List;

public interface IErrorNotifier {

    void notifyError(String error, String message, List<EAStackTraceElement> stacktrace, Event.Severity severity);

}
