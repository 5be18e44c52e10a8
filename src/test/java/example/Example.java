/*
 * Drives each library once in a fixed order and prints results instead of asserting. It first sets
 * up error analytics against a loopback collector, then sends a memory warning. Next it loads one
 * product and makes a purchase whose screen ends unpaid, then finishes a movie by calling its
 * completion listener. Last come a crash and a reported error. The shared index shown makes each
 * show call print only the Unity messages that were sent since the previous one.
 */
package example;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.installBillingService;
import static testsupport.TestSupport.sent;
import static testsupport.TestSupport.waitUntil;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.AsyncTask;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.view.ViewGroup;

import com.pelvotix.agentalice.movieplayer.MoviePlayer;
import com.pelvotix.androidstore.PaymentEnabledUnityPlayerActivity;
import com.pelvotix.androidstore.UnityBridge;
import com.pelvotix.services.erroranalytics.ErrorAnalytics;
import com.pelvotix.services.erroranalytics.datastore.SharedPreferencesStorage;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.remoteservice.SBSErrorService;

import net.pelvotix.android.LowMemoryWarningService;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.BillingServiceStandIn;
import standin.CollectorServer;

/**
 * The start: does the Unity host's part under Robolectric, as Android and a game's C# scripts
 * would, and prints every UnitySendMessage and what the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Index in sent() of the first message not yet printed.
     */
    private int shown = 0;

    private void show(String step) {
        System.out.println("== " + step);
        for (String message : sent().subList(shown, sent().size())) {
            System.out.println("UnitySendMessage " + message);
        }
        shown = sent().size();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
        CollectorServer collector = new CollectorServer();
        System.setProperty("erroranalytics.baseURL", collector.baseURL());
        // Wrapping the current default handler means the worker's crash still reaches it after
        // being reported.
        ErrorHandler errorHandler = new ErrorHandler(Thread.getDefaultUncaughtExceptionHandler());
        ErrorAnalytics errorAnalytics = new ErrorAnalytics(activity.getApplicationContext(),
                new AppInfo(activity.getPackageName(), "1.0"), "example-game",
                new SharedPreferencesStorage(activity), new SBSErrorService(), errorHandler);
        // Uploads any payload left in storage by an earlier run.
        errorAnalytics.start();

        LowMemoryWarningService.start(activity);
        System.out.println("isLowRamDevice: " + LowMemoryWarningService.isLowRamDevice());
        // This builds a service instance directly and calls it, so the trim callback runs without
        // the system delivering it.
        Robolectric.buildService(LowMemoryWarningService.class).create().get()
                .onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        show("memory");

        // payNextPurchase is never called, so the purchase below ends cancelled.
        BillingServiceStandIn store = new BillingServiceStandIn(activity,
                "{\"productId\":\"gems_10\",\"type\":\"inapp\",\"price\":\"0,99 €\",\"title\":\"10 gems\"}");
        installBillingService(activity, store);
        UnityBridge.Initialize(new String[] {"gems_10"}, "StoreListener", "not a key");
        // Waits until the product query has reported a state other than 0.
        waitUntil(() -> UnityBridge.GetProductQueryState() != 0);
        System.out.println("GetProductQueryState: " + UnityBridge.GetProductQueryState());
        System.out.println("GetProductData(gems_10): " + UnityBridge.GetProductData("gems_10"));
        UnityBridge.MakePurchase("gems_10");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, store.screenResultCode(), store.screenResult(screen.intent));
        show("store");

        MoviePlayer.PlayMovie("file:///sdcard/intro.mp4", false);
        // The VideoView is found inside the dialog's content; calling its completion listener
        // plays the part of the movie ending.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        VideoView video = (VideoView) ((RelativeLayout) content.getChildAt(0)).getChildAt(0);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        show("movie");

        errorAnalytics.addBreadcrumb("entered the shop");
        errorAnalytics.setGameUserId("player-1");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        worker.join();
        // Only the report's arrival is known here, not the end of the upload round.
        waitUntil(() -> collector.reports.size() == 1);
        // The upload round ends on the main loop after its background part, which a task queued
        // behind it waits for.
        CountDownLatch roundDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(roundDone::countDown);
        roundDone.await();
        // Idles the main looper once, so the round's ending runs before the next report starts
        // another round.
        waitUntil(() -> true);
        // Reported rather than thrown, so it goes up as the second, non-fatal report.
        errorHandler.reportError(new RuntimeException("reported by the game"));
        waitUntil(() -> collector.reports.size() == 2);
        show("error reports");
        collector.stop();
    }
}
