package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener: the answer to startConnection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
