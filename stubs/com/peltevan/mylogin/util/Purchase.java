/*
 * Stand-in for the in-app billing client's Purchase (see IabHelper): one bought item. The stand-in
 * never makes one; only the tests' paid shadow of IabHelper does.
 */
package com.peltevan.mylogin.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final long purchaseTime = System.currentTimeMillis();

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return "test-order-" + purchaseTime;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return "test-token-" + sku + "-" + purchaseTime;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }
}
