/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
