/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api): the Play Store
 * billing service that it talks to is not here. Only the members the app calls; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
