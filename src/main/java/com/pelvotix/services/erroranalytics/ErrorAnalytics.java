package com.pelvotix.services.erroranalytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvotix.services.erroranalytics.datastore.IPayloadStorage;
import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.ErrorPayload;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.payload.data.AppState;
import com.pelvotix.services.erroranalytics.payload.data.Breadcrumbs;
import com.pelvotix.services.erroranalytics.payload.data.DeviceInfo;
import com.pelvotix.services.erroranalytics.payload.data.Event;
import com.pelvotix.services.erroranalytics.payload.data.SBSInfo;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Collects error reports, stores each one and uploads stored payloads in the background.
 * Constructing an instance replaces the process-wide default uncaught exception handler, so a
 * second instance takes over from the first.
 */
public class ErrorAnalytics implements IErrorNotifier {

    private String gameUserId;
    private boolean isInForeground;

    private final Context context;
    private final IPayloadStorage storage;
    private final IRemoteService remoteService;
    private final AppInfo appInfo;

    private SBSInfo sbsInfo;
    private Breadcrumbs breadcrumbs;
    private ErrorHandler errorHandler;
    private UploadTask uploadTask;

    /**
     * Instantiates a new Error Analytics instance and installs the error handler as default uncaught exception handler.
     * @param context The application context
     * @param appInfo The app info passed to ErrorAnalytics
     * @param sbsGameId The Game ID string
     * @param storage Instance of some class implementing IPayloadStorage
     * @param httpService Instance of some class implementing IRemoteService
     * @param errorHandler Handler which notifies this instance about uncaught exceptions
     */
    public  ErrorAnalytics(Context context, AppInfo appInfo, String sbsGameId, IPayloadStorage storage, IRemoteService httpService, ErrorHandler errorHandler) {
        this.context = context;
        this.remoteService = httpService;
        this.sbsInfo = new SBSInfo(sbsGameId);
        this.storage = storage;
        this.appInfo = appInfo;
        this.breadcrumbs = new Breadcrumbs();
        this.errorHandler = errorHandler;
        // The notifier is set before the handler is installed, so an exception caught right after
        // installation already reaches this instance.
        errorHandler.setNotifier(this);
        Thread.setDefaultUncaughtExceptionHandler(errorHandler);
    }

    /**
     * Use this method upon your initialization code.
     */
    public void start() {
        // Sends whatever payloads are still in storage, such as those stored just before an
        // earlier crash.
        sendUnsentPayloads();
    }

    /**
     * Sets the user ID which is specific to your game.
     * @param gameUserId The User ID of this player.
     */
    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    /**
     * Sets the max capacity of breadcrumbs buffer.
     * @param bufferSize The new buffer size
     */
    public void setBreadcrumbBufferSize(int bufferSize) {
        this.breadcrumbs.setBufferSize(bufferSize);
    }

    /**
     * Adds breadcrumb into breadcrumbs buffer.
     * @param breadcrumbText String which will appear as a value in breadcrumb
     */
    public void addBreadcrumb(String breadcrumbText) {
        breadcrumbs.add(breadcrumbText);
    }

    /**
     * Sets whether the app is currently in foreground; reported as part of the app state.
     * @param isInForeground True if the app is in foreground
     */
    public void setIsInForeground(boolean isInForeground) {
        this.isInForeground = isInForeground;
    }

    /**
     * Sets the SBS user id of the current player of the game.
     * @param userId The SBS user ID of the current user
     */
    public void setSBSUserId(String userId) {
        this.sbsInfo.setUserId(userId);
    }

    /**
     * Sets the SBS device id of the current player of the game.
     * @param deviceId The SBS device ID of the current player's device
     */
    public void setSBSDeviceId(String deviceId) {
        this.sbsInfo.setDeviceId(deviceId);
    }

    /**
     * Builds the error payload as JSON, stores it and sends it over.
     * @param error String Error Type to be sent as part of payload "errorType" property.
     * @param message String Error message to be sent as part of payload "message" property.
     * @param stacktrace List of stacktrace elements.
     * @param severity Fatal for an uncaught exception, Error for one the app reported itself.
     */
    @Override
    public void notifyError(String error, String message, List<EAStackTraceElement> stacktrace, Event.Severity severity) {

        // Stays empty here and is serialized as an empty object.
        final Map<String, String> metaData = new HashMap<>();

        try {
            // User id, foreground flag, device and app state are read at the moment of the error.
            Event event = new Event(
                    error,
                    message,
                    gameUserId,
                    severity,
                    appInfo,
                    stacktrace,
                    breadcrumbs,
                    metaData,
                    new DeviceInfo(context),
                    new AppState(context, isInForeground)
            );

            ErrorPayload errorPayload = new ErrorPayload(event, sbsInfo);
            String errorString = errorPayload.toJSON().toString();

            storeAndSend(errorString, Endpoint.Error);

        } catch (JSONException jsonException) {
            Log.e("SDK-EA-Android", "JSON Error: " + jsonException.toString());
        }
    }

    private void storeAndSend(String payloadString, Endpoint endpoint) {
        // The payload is stored before any upload starts, so it is not lost if the process ends
        // before the background upload finishes.
        storage.store(payloadString, endpoint);
        sendUnsentPayloads();
    }

    private void sendUnsentPayloads() {
        // Only one upload task runs at a time. If one is running, the new payload stays in storage
        // for a later call.
        if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d("SDK-EA-Android", "Unsent payloads are currently being sent, waiting for next round");
        }
        else {
            Log.d("SDK-EA-Android", "Starting to send unsent payloads");
            // An AsyncTask can be executed only once, so each round needs a new task.
            uploadTask = new UploadTask(remoteService, storage);
            uploadTask.execute();
        }
    }
}
