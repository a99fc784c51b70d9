package com.peltevan.mylogin.util;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: a shadow of the billing stand-in that answers paid. A purchase flow delivers a
 * Purchase of the sku with the given developer payload, and consuming it succeeds. Tests that buy
 * for real name it in their @Config; all others keep the stand-in's unpaid answers.
 */
@Implements(IabHelper.class)
public class ShadowPaidIabHelper {
    @Implementation
    protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                      IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"),
                new Purchase(sku, extraData));
    }

    @Implementation
    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase,
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }
}
