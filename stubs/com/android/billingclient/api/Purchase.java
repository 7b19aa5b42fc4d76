package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public class Purchase {
    private final String purchaseToken;
    private final int purchaseState;
    private final String originalJson;

    /** purchaseState: 1 purchased, 2 pending. */
    public Purchase(String productId, String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.originalJson = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
