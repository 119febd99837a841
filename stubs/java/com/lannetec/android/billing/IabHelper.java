/*
 * Stand-in for the app store's in-app billing helper (Google Play billing), which can't be had
 * here. It always answers unpaid: every purchase flow ends at once in a failed result with no
 * purchase. Only a test's own call to setPurchaseForTest makes it answer one purchase of a given
 * SKU. It holds no key and checks no licence.
 */
package com.lannetec.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    private static String testSku;
    private static String testOrderId;

    /** The context is not used; there is no billing service to bind to. */
    public IabHelper(Context context) {
    }

    /**
     * Only tests call this; nothing in the app does. From now on a purchase of exactly this SKU
     * succeeds with a Purchase of this SKU and order id. A null SKU brings back the unpaid answer.
     */
    public static void setPurchaseForTest(String sku, String orderId) {
        testSku = sku;
        testOrderId = orderId;
    }

    /**
     * Answers the listener at once, before returning: a failed result and no purchase, unless a
     * test has set a purchase of this SKU. No activity is started, so requestCode and payload are
     * not used.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        if (testSku != null && testSku.equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(true, "Purchase of " + sku + " set by a test"),
                    new Purchase(sku, testOrderId));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "Billing is not available: unpaid"), null);
        }
    }

    /** No purchase flow is ever pending here, so no result is this helper's to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
