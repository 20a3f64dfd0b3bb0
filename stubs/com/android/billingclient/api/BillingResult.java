/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }

    /**
     * No debug message is kept, unlike Play Billing's result.
     */
    public int getResponseCode() { return code; }
}
