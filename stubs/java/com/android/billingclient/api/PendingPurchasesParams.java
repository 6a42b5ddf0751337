/* Stand-in for Google Play Billing's PendingPurchasesParams: whether one-time products may be pending. */
package com.android.billingclient.api;

public class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
