/*
 * Connects Unity to in-app billing through one lazily built IabHelper and reports every outcome to
 * a named Unity game object with UnitySendMessage. Initialize stores the SKUs, object name and
 * public key, starts an inventory query (running helper setup first when needed) and registers a
 * receiver that re-queries on each purchases-updated broadcast. The inventory listener sets
 * queryState, caches the inventory, sends ProductsLoaded and replays owned purchases as
 * PaymentSucceeded. MakePurchase, ConsumePurchase and the listeners share lastPurchase and
 * lastPurchaseSKU, and Initialize has to come first so publicKey and requestedSkus are set.
 */
package com.pelvotix.androidstore;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelvotix.androidstore.uitils.IabHelper;
import com.pelvotix.androidstore.uitils.IabResult;
import com.pelvotix.androidstore.uitils.Inventory;
import com.pelvotix.androidstore.uitils.Purchase;

import java.util.Arrays;
import java.util.Set;

public class UnityBridge {

    private static final String LOG_TAG = "InAppPurchases.UnityBridge";

    /**
     * Codes returned to Unity by GetProductQueryState; queryState starts at -1 and is set to 0
     * while a query runs.
     */
    private static final int QUERY_STATE_LESS_THAN_EXPECTED = 2;
    private static final int QUERY_STATE_PAYMENT_IS_DISABLED = 3;
    private static final int QUERY_STATE_FAILED = 4;
    private static final int QUERY_STATE_IN_PROGRESS = 0;
    private static final int QUERY_STATE_SUCCESS = 1;
    private static final int QUERY_STATE_NOT_INITIALIZED = -1;

    private static IabHelper helper;
    private static String gameObjectName;
    private static String publicKey;
    private static Inventory storedInventory;
    private static String[] requestedSkus;
    private static Purchase lastPurchase;
    private static int queryState = QUERY_STATE_NOT_INITIALIZED;
    private static IabBroadcastReceiver broadcastReceiver;
    private static String lastPurchaseSKU;

    /**
     * On failure it clears the cached inventory and sends an empty ProductsLoaded; on success it
     * records the state, caches the inventory and replays purchases.
     */
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result.isFailure()) {
                finishWithFailure(result);
            } else {
                Set<String> skus = inventory.getSkus();

                setSuccessfulQueryState(skus);

                storedInventory = inventory;
                String consumableSkus = "";
                // An empty SKU set sends the same empty string as a failure, so Unity tells them
                // apart by GetProductQueryState; three SKUs become "a|b|c".
                if (!skus.isEmpty()) {
                    consumableSkus = TextUtils.join("|", skus);
                }

                UnityPlayer.UnitySendMessage(gameObjectName, "ProductsLoaded", consumableSkus);

                // Each owned purchase overwrites lastPurchase in turn, so afterwards only the last
                // one iterated can be consumed by ConsumePurchase.
                for (Purchase purchase: inventory.getAllPurchases()) {
                    lastPurchase = purchase;
                    lastPurchaseSKU = purchase.getSku();
                    sendPaymentSucceeded(purchase);
                }
            }
        }
    };

    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                // Both messages carry lastPurchaseSKU as set by MakePurchase, not a SKU taken from
                // the result.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    sendTransactionCancelled();
                } else {
                    sendTransactionFailed();
                }
            } else {
                // lastPurchaseSKU needs no update here because MakePurchase already stored the
                // requested product id.
                lastPurchase = purchase;
                sendPaymentSucceeded(purchase);
            }
        }
    };

    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
            = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                // Sent only after consumption succeeds; PaymentSucceeded was already sent when the
                // purchase itself finished.
                UnityPlayer.UnitySendMessage(gameObjectName, "TransactionSucceeded", purchase.getSku());

            } else {
                sendTransactionFailed();
            }
        }
    };

    public static void Initialize(String[] skus, String gameObjectName, String publicKey) {
        UnityBridge.gameObjectName = gameObjectName;
        UnityBridge.publicKey = publicKey;
        UnityBridge.requestedSkus = skus;
        UpdateInventoryAndInitPurchaseListener();
    }

    public static void Restart() {
        Log.i(LOG_TAG, "Restart");
        UpdateInventoryAndInitPurchaseListener();
    }

    /**
     * The receiver is registered only once, since InitPurchaseUpdatedIntent does nothing while
     * broadcastReceiver is non-null.
     */
    private static void UpdateInventoryAndInitPurchaseListener() {
        UpdateInventory();
        InitPurchaseUpdatedIntent();
    }

    public static void Stop() {
        Log.i(LOG_TAG, "Stop");
        // The null check lets Stop be called repeatedly; clearing the field lets a later Restart
        // register a new receiver.
        if (broadcastReceiver != null) {
            UnityPlayer.currentActivity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private static void InitPurchaseUpdatedIntent() {
        // Guard against registering a second receiver when Restart is called again.
        if (broadcastReceiver == null) {
            IabBroadcastReceiver.IabBroadcastListener listener
                    = new IabBroadcastReceiver.IabBroadcastListener() {
                public void receivedBroadcast() {
                    // Any purchases-updated broadcast triggers a full re-query, which replays
                    // owned purchases to Unity again.
                    UpdateInventory();
                }
            };
            broadcastReceiver = new IabBroadcastReceiver(listener);
            IntentFilter broadcastFilter
                    = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            UnityPlayer.currentActivity.registerReceiver(broadcastReceiver, broadcastFilter);
        }
    }

    public static void MakePurchase(String productId) {
        lastPurchaseSKU = productId;
        // The helper runs one async operation at a time; a busy helper is reported to Unity as a
        // cancellation rather than a failure.
        if (helper().GetAsyncInProgress()) {
            Log.w(LOG_TAG, "Helper operation in progress, can't start purchase flow");
            sendTransactionCancelled();
        } else {
            try {
                // Exceptions thrown while launching the flow are reported as TransactionFailed
                // with lastPurchaseSKU.
                helper().launchPurchaseFlow(UnityPlayer.currentActivity, productId, 10001,
                        mPurchaseFinishedListener);
            } catch (Exception ex) {
                sendTransactionFailed();
                ex.printStackTrace();
            }
        }
    }

    public static int GetProductQueryState() {
        return queryState;
    }

    /**
     * Needs a successful query first: storedInventory is null before one and after any failed
     * query.
     */
    public static String GetProductData(String sku){
        return storedInventory.getSkuDetails(sku).getJson();
    }

    public static String GetLastPurchaseSignature() {
        return lastPurchase == null ? "" : lastPurchase.getSignature();
    }

    private static String GetLastPurchaseSkuString() {
        return lastPurchase == null ? "<No Purchase>" : lastPurchase.getSku();
    }

    /**
     * Only the most recent purchase can be consumed; with no purchase the comparison is against
     * "<No Purchase>", so every productId throws.
     */
    public static void ConsumePurchase(String productId) throws Exception {
        if (!GetLastPurchaseSkuString().equals(productId)) {
            throw new Exception("Trying to consume invalid productIds : "
                    + productId + " and " + GetLastPurchaseSkuString());
        } else {
            helper().consumeAsync(lastPurchase, mConsumeFinishedListener);
        }
    }

    /**
     * Skips quietly, with only a log line, when the helper is busy or Initialize has not supplied
     * SKUs, leaving queryState unchanged.
     */
    private static void UpdateInventory() {
        if (helper().GetAsyncInProgress()) {
            Log.w(LOG_TAG, "Helper operation in progress, can't update inventory");
        } else if (requestedSkus == null) {
            Log.w(LOG_TAG, "SKUs not initialised, can't update inventory");
        } else {
            if (queryState == QUERY_STATE_IN_PROGRESS) {
                Log.i(LOG_TAG, "Query already in progress");
            } else {
                // Set before setup starts, so a second call during setup is also rejected; only
                // finishWithFailure or setSuccessfulQueryState moves it off 0.
                queryState = QUERY_STATE_IN_PROGRESS;
                // Setup runs once per helper; later queries go straight to queryInventoryAsync.
                if (!helper().mSetupDone) {
                    helper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {

                            if (!result.isSuccess()) {
                                finishWithFailure(result);
                            } else {
                                Log.i(LOG_TAG, "Query inventory");
                                helper().queryInventoryAsync(true, Arrays.asList(requestedSkus),
                                        mGotInventoryListener);
                            }
                        }
                    });
                } else {
                    Log.i(LOG_TAG, "Query inventory");
                    helper().queryInventoryAsync(true, Arrays.asList(requestedSkus),
                            mGotInventoryListener);
                }
            }
        }
    }

    private static void setFailedQueryState(IabResult result) {
        // Billing unavailable maps to code 3 so Unity can tell disabled payments apart from other
        // failures, which map to 4.
        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
            queryState = QUERY_STATE_PAYMENT_IS_DISABLED;
        } else {
            queryState = QUERY_STATE_FAILED;
        }
    }

    private static void setSuccessfulQueryState(Set<String> skus) {
        // Success needs every requested SKU back: three requested and two returned gives code 2.
        if (skus.size() == requestedSkus.length) {
            queryState = QUERY_STATE_SUCCESS;
        } else {
            queryState = QUERY_STATE_LESS_THAN_EXPECTED;
        }
    }

    /**
     * Created on first use with the current activity and the key from Initialize, and shared with
     * PaymentEnabledUnityPlayerActivity.helper.
     */
    private static IabHelper helper() {
        if (helper == null) {
            helper = new IabHelper(UnityPlayer.currentActivity, publicKey);
            PaymentEnabledUnityPlayerActivity.helper = helper;
        }
        return helper;
    }

    /**
     * Unity receives ProductsLoaded with an empty string on every failure, so it must read
     * GetProductQueryState for the reason.
     */
    private static void finishWithFailure(IabResult result) {
        setFailedQueryState(result);
        storedInventory = null;
        UnityPlayer.UnitySendMessage(gameObjectName, "ProductsLoaded", "");
    }

    private static void sendTransactionCancelled() {
        UnityPlayer.UnitySendMessage(gameObjectName, "TransactionCancelled", lastPurchaseSKU);
    }

    private static void sendPaymentSucceeded(Purchase purchase) {
        UnityPlayer.UnitySendMessage(gameObjectName, "PaymentSucceeded", purchase.getOriginalJson());
    }

    private static void sendTransactionFailed() {
        UnityPlayer.UnitySendMessage(gameObjectName, "TransactionFailed", lastPurchaseSKU);
    }
}
