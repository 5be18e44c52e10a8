package com.pelvotix.services.erroranalytics.globalerrorhandling;

import android.util.Log;

import com.pelvotix.services.erroranalytics.IErrorNotifier;
import com.pelvotix.services.erroranalytics.payload.data.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which handles traces of all unhandled exceptions which occurred on the system.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Original, default exception handler before ours.
     */
    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * ErrorAnalytics instance, to be notified about the exceptions
     */
    private IErrorNotifier notifier;

    /**
     * Constructor for instantiating this class.
     * @param originalHandler The original default exception handler which existed before ours.
     */
    public ErrorHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    /**
     * Public getter method.
     * @return ErrorNotifier instance which is used for notification about errors
     */
    public IErrorNotifier getNotifier() {
        return notifier;
    }

    /**
     * Public setter method.
     * @param notifier The new ErrorNotifier instance
     */
    public void setNotifier(IErrorNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Public method for in-app reporting of errors that the app caught and handled. The original
     * handler is not called, and the error is not reported as fatal.
     * @param error The error to report
     */
    public void reportError(Throwable error) {

        if (null != notifier) {
            notifier.notifyError(error.getClass().getName(), error.getMessage(), javaToCustomStacktrace(error), Event.Severity.Error);
        }

    }

    /**
     * Override of default call which is fired when an unhandled error occurs.
     * @param t The thread on which the error occurred
     * @param e Throwable instance of the exception occurred
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Both the thread and the throwable may be null here, and are logged as "null".
        Log.d("SDK-EA-Android", "Default thread exception handler caught something on thread " + (null == t ? "null": t.getName()) + " : \n" + (null == e ? "null" : e.toString()) + "\n");

        List<EAStackTraceElement> ourStacktrace = javaToCustomStacktrace(e);

        // The placeholders remain only when e is null; otherwise the message may still be null,
        // since getMessage can return null.
        String exceptionType = "<error in getting type>", exceptionMessage = "<error in getting message>";
        if (null != e) {
            exceptionType = e.getClass().getName();
            exceptionMessage = e.getMessage();
        }

        // The notifier runs before the original handler, because the original default handler may
        // end the process.
        if (null != notifier) {
            notifier.notifyError(exceptionType, exceptionMessage, ourStacktrace, Event.Severity.Fatal);
        }

        if (null != originalHandler) {
            originalHandler.uncaughtException(t, e);
        }
    }

    /**
     * Simply adapts Java StackTraceElement to our own EAStackTraceElement class.
     * @param throwable The throwable whose stacktrace is converted
     * @return The List of our custom-made stacktrace elements.
     */
    private List<EAStackTraceElement> javaToCustomStacktrace(Throwable throwable) {
        ArrayList<EAStackTraceElement> ourStacktrace = new ArrayList<EAStackTraceElement>();
        // A null throwable yields an empty list rather than null.
        if (null == throwable) {
            return ourStacktrace;
        }
        StackTraceElement[] javaStacktrace = throwable.getStackTrace();

        // Only the frames of the throwable itself are converted, not those of its causes. File
        // names may be null, and line numbers may be negative when unknown or native.
        for(StackTraceElement ste: javaStacktrace) {
            ourStacktrace.add(new EAStackTraceElement(ste.getFileName(), ste.getMethodName(), ste.getLineNumber()));
        }

        return ourStacktrace;
    }
}
