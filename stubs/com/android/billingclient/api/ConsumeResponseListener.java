package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
