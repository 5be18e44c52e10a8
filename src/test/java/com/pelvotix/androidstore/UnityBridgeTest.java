package com.pelvotix.androidstore;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.installBillingService;
import static testsupport.TestSupport.sent;
import static testsupport.TestSupport.waitUntil;

import android.content.Intent;
import android.os.Looper;

import com.pelvotix.androidstore.uitils.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private static final String GEMS_10 = "{\"productId\":\"gems_10\",\"price\":\"0,99 €\"}";

    private PaymentEnabledUnityPlayerActivity activity;
    private BillingServiceStandIn store;

    @Before
    public void startLikeANewProcess() throws Exception {
        activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
        // These static fields can carry over from an earlier test in the same run, so they are
        // cleared before each one.
        for (String field : new String[] {"helper", "broadcastReceiver", "lastPurchase"}) {
            ReflectionHelpers.setStaticField(UnityBridge.class, field, null);
        }
        ReflectionHelpers.setStaticField(UnityBridge.class, "queryState", -1);
        store = new BillingServiceStandIn(activity, GEMS_10, "{\"productId\":\"gems_50\",\"price\":\"3,99 €\"}");
    }

    private void initializeWithTheStore(String... skus) throws Exception {
        installBillingService(activity, store);
        initialize(skus);
    }

    /**
     * Counts ProductsLoaded messages before the call and waits for one more, so it also works for
     * a second Initialize when earlier messages exist; waitUntil fails after ten seconds.
     */
    private void initialize(String... skus) throws Exception {
        final int loaded = productsLoaded();
        UnityBridge.Initialize(skus, "Store", "not a key");
        waitUntil(() -> productsLoaded() > loaded);
    }

    private static int productsLoaded() {
        // Matching on the prefix also counts an empty list, as in "Store.ProductsLoaded()".
        return (int) sent().stream().filter(message -> message.startsWith("Store.ProductsLoaded")).count();
    }

    @Test
    public void initializeLoadsTheProductsWithTheirDetails() throws Exception {
        initializeWithTheStore("gems_10", "gems_50");
        // "Store" is the object name given to Initialize, and the loaded SKUs are joined with '|'.
        assertEquals(singletonList("Store.ProductsLoaded(gems_10|gems_50)"), sent());
        assertEquals(1, UnityBridge.GetProductQueryState());
        assertEquals(GEMS_10, UnityBridge.GetProductData("gems_10"));

        initialize("gems_10", "gems_99");
        assertEquals("Store.ProductsLoaded(gems_10)", sent().get(1));
        assertEquals(2, UnityBridge.GetProductQueryState());
    }

    @Test
    public void withoutPlayBillingOnTheDevicePaymentIsDisabled() throws Exception {
        // No billing service is installed here, yet ProductsLoaded still arrives, with an empty
        // list and state 3.
        initialize("gems_10");
        assertEquals(singletonList("Store.ProductsLoaded()"), sent());
        assertEquals(3, UnityBridge.GetProductQueryState());

        UnityBridge.MakePurchase("gems_10");
        // No waiting is needed: TransactionFailed has already been sent when MakePurchase returns.
        assertEquals("Store.TransactionFailed(gems_10)", sent().get(1));
    }

    @Test
    public void aPurchaseScreenBackedOutOfCancelsAndAPaidAnswerWithAFailingSignatureFails() throws Exception {
        initializeWithTheStore("gems_10", "gems_50");

        // Two calls are made before any screen answers; together they give the two
        // TransactionCancelled messages expected below.
        UnityBridge.MakePurchase("gems_10");
        UnityBridge.MakePurchase("gems_10");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must be started for a result with request code 10001, which receiveResult
        // carries back to the activity.
        assertEquals(10001, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, store.screenResultCode(), store.screenResult(screen.intent));

        // No key made this signature, so the paid answer ends in TransactionFailed and no
        // signature is kept.
        store.payNextPurchase("c2lnbmF0dXJl");
        UnityBridge.MakePurchase("gems_10");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, store.screenResultCode(), store.screenResult(screen.intent));

        // subList(1, 4) skips the ProductsLoaded message at index 0.
        assertEquals(asList("Store.TransactionCancelled(gems_10)", "Store.TransactionCancelled(gems_10)",
                "Store.TransactionFailed(gems_10)"), sent().subList(1, 4));
        assertEquals("", UnityBridge.GetLastPurchaseSignature());
    }

    @Test
    public void consumingTheLastPurchaseHasTheStoreConsumeItOnce() throws Exception {
        initializeWithTheStore("gems_10");
        store.payNextPurchase("c2lnbmF0dXJl");
        Intent paid = store.screenResult(new Intent().putExtra("sku", "gems_10"));
        ReflectionHelpers.setStaticField(UnityBridge.class, "lastPurchase", new Purchase(
                paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE")));
        ReflectionHelpers.setStaticField(UnityBridge.class, "lastPurchaseSKU", "gems_10");

        // Consuming any SKU other than the last purchase's throws.
        assertThrows(Exception.class, () -> UnityBridge.ConsumePurchase("gems_50"));
        // Consumption runs asynchronously, so each call waits for its own message by the total
        // count.
        UnityBridge.ConsumePurchase("gems_10");
        waitUntil(() -> sent().size() == 2);
        UnityBridge.ConsumePurchase("gems_10");
        waitUntil(() -> sent().size() == 3);

        assertEquals(asList("Store.TransactionSucceeded(gems_10)", "Store.TransactionFailed(gems_10)"), sent().subList(1, 3));
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void aPurchasesUpdatedBroadcastQueriesAgainUntilStop() throws Exception {
        initializeWithTheStore("gems_10");
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

        // This broadcast alone makes the bridge query again, which sends a second ProductsLoaded.
        activity.sendBroadcast(updated);
        waitUntil(() -> productsLoaded() == 2);

        // Nothing will arrive after Stop, so there is no condition to wait on. The looper is
        // idled, given 200 ms for background work, and idled again before the count is checked.
        UnityBridge.Stop();
        activity.sendBroadcast(updated);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, productsLoaded());
    }
}
