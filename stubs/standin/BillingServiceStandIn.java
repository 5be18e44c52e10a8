// Stand-in for Google Play's billing service, which is not rebuilt here: it serves the products
// its caller gives, owns no purchases, and answers every buy with a purchase screen that ends
// unpaid. Only a test's own call to payNextPurchase makes the screen answer paid, and no key signs
// that purchase. Google Play brings the real service.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    /** Each owned purchase's JSON and signature, by its token. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String paidSignature;

    /**
     * @param productDetails Each product's details as JSON, with its "productId".
     */
    public BillingServiceStandIn(Context context, String... productDetails) throws JSONException {
        this.context = context;
        for (String details : productDetails) {
            products.put(new JSONObject(details).getString("productId"), details);
        }
    }

    /** The next purchase screen answers paid, with this signature. */
    public void payNextPurchase(String signature) {
        paidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("standin.PURCHASE_SCREEN").putExtra("sku", sku);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The purchase screen's result code. */
    public int screenResultCode() {
        return paidSignature == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }

    /** The purchase screen's result data; a paid answer makes the purchase owned. */
    public synchronized Intent screenResult(Intent screen) throws JSONException {
        if (paidSignature == null) {
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject().put("productId", screen.getStringExtra("sku"))
                .put("purchaseToken", token).put("purchaseState", 0).toString();
        owned.put(token, new String[] {purchase, paidSignature});
        Intent result = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", paidSignature);
        paidSignature = null;
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            purchases.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
