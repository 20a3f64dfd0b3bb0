/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** No product is offered by the stand-in, so none is ever made. */
public final class ProductDetails {
    private ProductDetails() {}

    /**
     * This is a fixed empty string, where Play Billing returns the queried product's id.
     */
    public String getProductId() { return ""; }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return List.of(); }

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {}

        public String getFormattedPrice() { return ""; }

        public String getOfferToken() { return ""; }
    }
}
