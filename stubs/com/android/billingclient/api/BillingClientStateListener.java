package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
