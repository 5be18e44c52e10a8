/*
 * Binds Google Play's billing service and wraps its calls for in-app items: the version-3 support
 * check, the query for owned purchases and product details, the purchase screen and consumption.
 * startSetup must report success, which sets mSetupDone, before any other call, or checkSetupDone
 * throws. Only one operation runs at a time, under the asyncInProgress flag. The query and consume
 * calls work on a new thread and post their listener to the main looper through finish, while
 * launchPurchaseFlow keeps the flag set until handleActivityResult gets the result with its
 * request code. Purchases from the query and from the purchase screen are kept only when
 * verifyPurchase accepts their signature.
 */
package com.pelvotix.androidstore.uitils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3). One asynchronous operation runs at a
 * time; listeners are called on the main thread.
 */
public class IabHelper {

    private static final String LOG_TAG = "InAppPurchases.IabHelper";

    /**
     * Play's success code; IabResult treats only this value as success, so any other code,
     * including the helper's negative ones, is a failure.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes the helper sets itself: -1001 when a service call throws RemoteException,
     * -1002 for unparsable JSON or missing result data, and -1003 for a failed signature check.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Set only in the connection callback, from the support check; while it is false,
     * checkSetupDone makes the query, purchase and consume calls throw.
     */
    public boolean mSetupDone = false;

    private final Context context;
    private final String base64PublicKey;
    /**
     * Listeners of the threaded operations are posted here so they run on the main thread,
     * whichever thread finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and set back to null when it disconnects.
     */
    private IInAppBillingService service;
    /**
     * Read and written only in synchronized methods, so its checks and updates share the helper's
     * lock; it is true from an operation's start until its result is ready.
     */
    private boolean asyncInProgress = false;
    /**
     * Both fields are set by launchPurchaseFlow just before the screen opens and are matched by
     * handleActivityResult; the listener goes back to null once it is called, so it also marks
     * whether a purchase is pending.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper doesn't hold on to the caller's activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public synchronized boolean GetAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Binds Play's billing service. A device without it gives response 3 (billing unavailable).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // When binding succeeds, setup finishes in this callback, on the main thread once the
        // service connects, and not inside startSetup; the listener hears nothing before that.
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Asks whether API version 3 supports in-app items for this package; the
                    // returned code becomes the result, so 0 sets mSetupDone and any other code
                    // leaves it false.
                    result = new IabResult(service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP),
                            "Checking for in-app billing 3 support");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service unreachable: " + e);
                }
                mSetupDone = result.isSuccess();
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped; mSetupDone is not reset here.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 on, and binds only the Play Store app's service.
        serviceIntent.setPackage("com.android.vending");
        // If no service matches, bindService is not called at all; if binding is refused, the
        // listener gets response 3 at once and the connection callback never runs.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned purchases, whose signatures must check out with the public key, and, if
     * asked, the details of the given SKUs, off the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // Both checks run on the caller's thread, so a missing setup or a busy helper throws
        // IllegalStateException to the caller instead of reaching the listener.
        checkSetupDone();
        flagStartAsync();
        new Thread(new Runnable() {
            public void run() {
                // Built and filled on the worker thread; the listener receives it only after
                // finish posts, once filling is over.
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(querySkuDetails, skus, inventory);
                finish(result, new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> skus, Inventory inventory) {
        try {
            // Owned purchases come first, and details follow only when that call returned 0 and
            // details were asked for, so the first non-zero code becomes the result's response.
            // Example: getPurchases answers 6, so no details query runs and the result carries 6.
            int response = queryPurchases(inventory);
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inventory, skus);
            }
            return new IabResult(response, "Inventory refresh");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON from the billing service: " + e);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory: " + e);
        }
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned in-app items, and only that
        // page is read.
        Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index, so the n-th signature must belong
            // to the n-th purchase.
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(purchases.get(i), signatures.get(i));
                    // Keyed by SKU, so a second purchase with the same productId replaces the
                    // first.
                    inventory.purchaseMap.put(purchase.getSku(), purchase);
                } else {
                    // A failed check only skips that entry; the refresh can still end with
                    // response 0.
                    Log.w(LOG_TAG, "Purchase signature verification failed, not adding " + purchases.get(i));
                }
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied because Bundle takes an ArrayList; skus must not be null when details are
        // requested.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Entries keep the order of DETAILS_LIST in the LinkedHashMap, keyed by each entry's
            // productId.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails(json);
                inventory.skuMap.put(skuDetails.getSku(), skuDetails);
            }
        }
        return response;
    }

    /**
     * Starts Play's purchase screen. Its result must reach handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener)
            throws RemoteException, IntentSender.SendIntentException {
        checkSetupDone();
        // The flag goes up before the service call; each early exit below clears it, while an
        // opened screen leaves it set until handleActivityResult runs.
        flagStartAsync();
        try {
            // The last argument is the developer payload, left empty.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Cleared before the listener runs, so the listener may start another operation.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before launching so the screen's result, which arrives later through the
            // activity, can be matched.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // No fill-in or extra flags are passed; the result comes back to the activity's
            // onActivityResult with this request code, and PaymentEnabledUnityPlayerActivity
            // passes it here through its static helper.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            throw e;
        }
    }

    /**
     * @return Whether the result was the purchase screen's, which ends the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no pending purchase, returns false so the activity handles
        // the result itself.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before anything else so the same result can't end the flow twice.
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Missing data becomes -1002, and data without RESPONSE_CODE reads as 0, which counts as
        // OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        // Cancellation wins over any code in the data, so a cancelled screen always reports -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Only a verified signature yields a Purchase; a verified but unparsable JSON
                // still ends as -1002 below.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
            }
        }
        Log.i(LOG_TAG, result.toString());
        // Runs on the thread that delivered the activity result, unlike the threaded operations,
        // which post through mainHandler.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Has the store consume the purchase's token, off the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone();
        flagStartAsync();
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                finish(result, new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        try {
            // Play's code is returned unchanged; the token is an empty string when the purchase
            // JSON had no purchaseToken.
            return new IabResult(service.consumePurchase(3, context.getPackageName(), purchase.getToken()),
                    "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
        }
    }

    /**
     * A purchase counts only with a SHA1withRSA signature over its JSON by the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data or signature fails before the key is touched.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from its base64 X.509 form on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The JSON string is checked as received, as UTF-8 bytes, so any change to its text
            // fails the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Logs, then clears the flag on the worker thread before posting, so by the time the listener
     * runs a new operation may start.
     */
    private void finish(IabResult result, Runnable callListener) {
        Log.i(LOG_TAG, result.toString());
        flagEndAsync();
        mainHandler.post(callListener);
    }

    private void checkSetupDone() {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }

    /**
     * Testing and setting under the lock keeps two threads from both starting; the second gets
     * IllegalStateException.
     */
    private synchronized void flagStartAsync() {
        if (asyncInProgress) {
            throw new IllegalStateException("Another async operation is in progress.");
        }
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
    }
}
