package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ConsumeResponseListener: the answer to consumeAsync, with
 * the token of the purchase it was about.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
