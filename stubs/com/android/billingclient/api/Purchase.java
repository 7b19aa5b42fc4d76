package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String purchaseToken;
    private final int purchaseState;
    private final String originalJson;

    /** purchaseState: a {@link PurchaseState}. */
    public Purchase(String productId, String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        // Holds only productId and purchaseToken; the JSON Google Play sends carries more fields,
        // such as orderId.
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
