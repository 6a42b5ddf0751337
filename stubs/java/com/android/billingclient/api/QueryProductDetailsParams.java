/* Stand-in for Google Play Billing's QueryProductDetailsParams: the products asked about. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps only product ids: setProductType drops its argument, while Play Billing keeps each
 * product's type and sends it with the query.
 */
public class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> list) {
        productList = list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> list;

        public Builder setProductList(List<Product> list) {
            this.list = list;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(list);
        }
    }

    public static final class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(productId);
            }
        }
    }
}
