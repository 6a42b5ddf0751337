/* Stand-in for Google Play Billing's QueryProductDetailsResult: the details found. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> list) {
        productDetailsList = list;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
