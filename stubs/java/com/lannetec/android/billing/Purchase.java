/*
 * Stand-in for a purchase of the app store's in-app billing (Google Play billing), which can't be
 * had here. IabHelper always answers unpaid, so the app only sees one when a test has set it.
 */
package com.lannetec.android.billing;

public class Purchase {

    private final String sku;
    private final String orderId;

    public Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }
}
