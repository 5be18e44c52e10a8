/*
 * Checks that LowMemoryWarningService knows low RAM only after start: it answers 2 before start,
 * then 0 or 1 as ActivityManager's low-RAM flag reads at call time. Start binds through the
 * application with mServerConn. A service instance forwards trim and low-memory calls as Unity
 * messages to AndroidMemoryMonitor.
 */
package net.pelvotix.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.sent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvotix.androidstore.PaymentEnabledUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowMemoryWarningServiceTest {

    @Test
    public void theBoundServiceForwardsMemoryWarningsAndLowRamIsKnownOnlyAfterStart() throws Exception {
        Activity activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
        assertEquals(2, LowMemoryWarningService.isLowRamDevice());

        LowMemoryWarningService.start(activity);
        // getServiceInfo throws if the manifest does not declare the service.
        activity.getPackageManager().getServiceInfo(new ComponentName(activity, LowMemoryWarningService.class), 0);
        assertEquals(LowMemoryWarningService.mServerConn, shadowOf(activity.getApplication()).getBoundServiceConnections().get(0));
        assertEquals(0, LowMemoryWarningService.isLowRamDevice());
        // Flipping the flag after start still changes the answer, so it is read at each call.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertEquals(1, LowMemoryWarningService.isLowRamDevice());

        LowMemoryWarningService service = Robolectric.buildService(LowMemoryWarningService.class).create().get();
        // The level is forwarded as given and becomes the message text.
        service.onTrimMemory(15);
        service.onLowMemory();
        assertEquals(asList("AndroidMemoryMonitor.OnTrimMemory(15)", "AndroidMemoryMonitor.OnLowMemory()"), sent());
    }
}
