/*
 * Stand-in for the in-app billing client's Inventory (see IabHelper): what the user owns, which
 * here is nothing.
 */
package com.peltevan.mylogin.util;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
