/* Stand-in for Google Play Billing: the real client needs the Play Store app. It answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    private QueryProductDetailsParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * The list is discarded here, where Play Billing sends it to look up the products.
         */
        public Builder setProductList(List<Product> list) { return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static final class Product {
        private Product() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setProductId(String value) { return this; }
            public Builder setProductType(String value) { return this; }
            public Product build() { return new Product(); }
        }
    }
}
