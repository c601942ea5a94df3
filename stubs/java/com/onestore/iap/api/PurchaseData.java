package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store IAP's PurchaseData: one purchase, read from its JSON (getPurchaseData)
 * with the store's signature of that JSON.
 */
public class PurchaseData {
    private final String purchaseData;
    private final String signature;
    private final JSONObject json;

    public PurchaseData(String purchaseData, String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.json = new JSONObject(purchaseData);
    }

    /**
     * This class has fewer getters than the real one, which also gives the purchase time, package
     * name and purchase state.
     */
    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseData: " + purchaseData;
    }
}
