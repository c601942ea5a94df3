package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's SkuDetails: the product id and its type. The stand-in
 * store has no catalogue, so there is no price or title.
 */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails: sku=" + sku + ", type=" + type;
    }
}
