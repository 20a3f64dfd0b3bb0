/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** No purchase is owned in the stand-in, so none is ever made. */
public final class Purchase {
    private Purchase() {}

    /**
     * Every getter here gives a fixed empty or default value, where Play Billing reports the real
     * purchase.
     */
    public String getOriginalJson() { return ""; }
    public String getSignature() { return ""; }
    public int getPurchaseState() { return PurchaseState.UNSPECIFIED_STATE; }
    public List<String> getProducts() { return List.of(); }
    public String getPurchaseToken() { return ""; }
    public boolean isAcknowledged() { return false; }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }
}
