/*
 * Runs ErrorAnalytics end to end against a CollectorServer on a loopback port, which the
 * erroranalytics.baseURL property points to once for the whole class. Each test builds
 * ErrorAnalytics over the application's SharedPreferencesStorage and a real SBSErrorService. It
 * then causes a crash, a reported error or a stored payload. Before reading the JSON, it waits
 * until the collector holds one report and the storage is empty. Reports are cleared before each
 * test, and the JVM default uncaught handler is restored afterwards so one test's handler cannot
 * catch another test's exceptions.
 */
package com.pelvotix.services.erroranalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestSupport.waitUntil;

import android.content.Context;

import com.pelvotix.services.erroranalytics.datastore.SharedPreferencesStorage;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.remoteservice.SBSErrorService;
import com.pelvotix.services.erroranalytics.remoteservice.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorAnalyticsTest {

    private static CollectorServer collector;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates one instance per test, so this captures the handler in place before each
     * test's ErrorAnalytics exists.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new CollectorServer();
        // Must be set before any SBSErrorService posts; the tests then expect reports at the
        // collector's /api/error/ and /api/start/ paths.
        System.setProperty("erroranalytics.baseURL", collector.baseURL());
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    @Before
    public void forgetReports() {
        // The collector is shared, so clearing it keeps the index-0 lookups below about this
        // test's own report.
        collector.reports.clear();
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private ErrorAnalytics errorAnalytics(ErrorHandler errorHandler) {
        // "1.2" comes back as event.app.version and "game-7" as sbs.gameId.
        return new ErrorAnalytics(context, new AppInfo("com.pelvotix.game", "1.2"), "game-7",
                new SharedPreferencesStorage(context), new SBSErrorService(), errorHandler);
    }

    private JSONObject nextReportedEvent() throws Exception {
        // Waiting for empty storage as well means the upload round has finished, not just the
        // POST. Each report is a pair of path and body.
        waitUntil(() -> collector.reports.size() == 1 && new SharedPreferencesStorage(context).getPayloads().isEmpty());
        assertEquals("/api/error/", collector.reports.get(0)[0]);
        return new JSONObject(collector.reports.get(0)[1]);
    }

    @Test
    public void anUncaughtExceptionOnAnotherThreadIsReportedAndThePreviousHandlerStillRuns() throws Exception {
        // A thread-safe list, because the previous handler is called on the worker thread.
        List<Throwable> previouslyHandled = new CopyOnWriteArrayList<>();
        // The lambda stands for the handler that was in place before, which must still see fatal
        // errors.
        ErrorAnalytics errorAnalytics = errorAnalytics(new ErrorHandler((thread, error) -> previouslyHandled.add(error)));
        errorAnalytics.addBreadcrumb("opened shop");

        // The throw happens on its own thread, so the uncaught handler receives it without ending
        // the test thread. join returns only after that handler has run.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("shop broke");
        });
        worker.start();
        worker.join();

        JSONObject event = nextReportedEvent().getJSONObject("event");
        assertEquals("java.lang.IllegalStateException", event.getString("errorType"));
        assertEquals("shop broke", event.getString("message"));
        assertEquals("fatal", event.getString("severity"));
        // The top frame is this lambda, so the stack trace names this test file.
        assertEquals("ErrorAnalyticsTest.java", event.getJSONArray("stacktrace").getJSONObject(0).getString("file"));
        assertEquals("opened shop", event.getJSONArray("breadcrumbs").getJSONObject(0).getString("value"));
        assertEquals("1.2", event.getJSONObject("app").getString("version"));
        assertEquals("android", event.getJSONObject("device").getString("osName"));
        assertEquals(1, previouslyHandled.size());
    }

    @Test
    public void aReportedErrorCarriesTheNewestBreadcrumbsAndTheContextSetBeforeItAndIsNotFatal() throws Exception {
        List<Throwable> previouslyHandled = new CopyOnWriteArrayList<>();
        ErrorHandler errorHandler = new ErrorHandler((thread, error) -> previouslyHandled.add(error));
        ErrorAnalytics errorAnalytics = errorAnalytics(errorHandler);
        // A buffer of two with three breadcrumbs drops the oldest, "menu", and keeps "level 1"
        // then "level 2".
        errorAnalytics.setBreadcrumbBufferSize(2);
        for (String breadcrumb : new String[] {"menu", "level 1", "level 2"}) {
            errorAnalytics.addBreadcrumb(breadcrumb);
        }
        errorAnalytics.setGameUserId("player-1");
        errorAnalytics.setSBSUserId("sbs-user");
        errorAnalytics.setSBSDeviceId("sbs-device");
        errorAnalytics.setIsInForeground(true);

        // Reporting through the handler, rather than throwing, gives severity "error" and leaves
        // the previous handler uncalled.
        errorHandler.reportError(new RuntimeException("caught"));

        JSONObject payload = nextReportedEvent();
        JSONArray breadcrumbs = payload.getJSONObject("event").getJSONArray("breadcrumbs");
        assertEquals(2, breadcrumbs.length());
        assertEquals("level 1", breadcrumbs.getJSONObject(0).getString("value"));
        assertEquals("error", payload.getJSONObject("event").getString("severity"));
        assertEquals(0, previouslyHandled.size());
        // Each of these values was set before the report, so each appears in it; gameId comes from
        // the constructor.
        assertEquals("player-1", payload.getJSONObject("event").getString("userId"));
        assertTrue(payload.getJSONObject("event").getJSONObject("appState").getBoolean("inForeground"));
        assertEquals("game-7", payload.getJSONObject("sbs").getString("gameId"));
        assertEquals("sbs-user", payload.getJSONObject("sbs").getString("userId"));
        assertEquals("sbs-device", payload.getJSONObject("sbs").getString("deviceId"));
    }

    @Test
    public void aPayloadStoredBeforeTheProcessEndedIsSentByStartOnTheNextLaunch() throws Exception {
        // Stores a payload before any ErrorAnalytics exists, standing for one left by a run that
        // crashed. Endpoint.Error sends it to /api/error/.
        new SharedPreferencesStorage(context).store("{\"event\":{\"message\":\"crashed last time\"}}", Endpoint.Error);

        // No previous handler is passed; start() alone is expected to upload what the storage
        // holds.
        errorAnalytics(new ErrorHandler(null)).start();

        assertEquals("crashed last time", nextReportedEvent().getJSONObject("event").getString("message"));
    }

    @Test
    public void uploadsRemoveWhatWasTakenOrRefusedForGoodAndKeepWhatMayBeSentLater() throws Exception {
        SharedPreferencesStorage storage = new SharedPreferencesStorage(context);
        // Each payload's text tells the fake service below how to answer it.
        storage.store("taken", Endpoint.Error);
        storage.store("refused", Endpoint.Start);
        storage.store("later", Endpoint.Error);
        Map<String, Endpoint> sent = new HashMap<>();

        // The lambda stands in for the remote service. get() blocks until the task's result is
        // ready, so the checks below see the finished round.
        new UploadTask((payload, endpoint) -> {
            sent.put(payload, endpoint);
            // Success and PermanentError make the payload drop; TemporaryError keeps it for a
            // later round.
            return payload.equals("taken") ? Status.Success
                    : payload.equals("refused") ? Status.PermanentError : Status.TemporaryError;
        }, storage).execute().get();

        // Each stored payload was offered with the endpoint it was stored under.
        assertEquals(Map.of("taken", Endpoint.Error, "refused", Endpoint.Start, "later", Endpoint.Error), sent);
        assertEquals(List.of("later"), List.copyOf(storage.getPayloads().values()));
    }

    @Test
    public void theCollectorsAnswerTellsWhetherAPayloadMayBeSentAgain() {
        SBSErrorService service = new SBSErrorService();

        // The collector answers 200 for "{}", giving Success, and 400 for a body that is not a
        // JSON object, giving PermanentError.
        assertEquals(Status.Success, service.sendPayload("{}", Endpoint.Start));
        assertEquals(Status.PermanentError, service.sendPayload("not a JSON object", Endpoint.Error));
        // A null endpoint also gives PermanentError, and it adds no report.
        assertEquals(Status.PermanentError, service.sendPayload("{}", null));
        assertEquals("/api/start/", collector.reports.get(0)[0]);
        assertEquals(1, collector.reports.size());
    }
}
