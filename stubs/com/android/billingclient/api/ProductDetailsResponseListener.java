package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (not the real library): only what GoogleIAPPlugin calls. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
