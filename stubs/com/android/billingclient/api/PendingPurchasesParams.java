/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api): the Play Store
 * billing service that it talks to is not here. Only the members the app calls; see BillingClient.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
