/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

public final class ConsumeParams {
    final String token;

    private ConsumeParams(String token) { this.token = token; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;

        public Builder setPurchaseToken(String value) { token = value; return this; }
        public ConsumeParams build() { return new ConsumeParams(token); }
    }
}
