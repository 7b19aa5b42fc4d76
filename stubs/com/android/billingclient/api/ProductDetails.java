package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    /** The stand-in sells one-time products only: they have no subscription offers. */
    public List<Object> getSubscriptionOfferDetails() {
        return null;
    }
}
