/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api): the Play Store
 * billing service that it talks to is not here. Only the members the app calls; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String type;
    private final String productId;
    private final int purchaseState;
    private final boolean suspended;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String type, int purchaseState, boolean suspended, String purchaseToken) {
        this.productId = productId;
        this.type = type;
        this.purchaseState = purchaseState;
        this.suspended = suspended;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public int getPurchaseState() { return purchaseState; }

    public boolean isSuspended() { return suspended; }

    public boolean isAcknowledged() { return acknowledged; }

    public String getPurchaseToken() { return purchaseToken; }
}
