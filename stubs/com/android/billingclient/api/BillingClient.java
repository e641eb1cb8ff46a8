/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api): the Play Store
 * billing service that it talks to is not here. Only the members the app calls; see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small in-process store. It holds no product and no purchase, so it answers unpaid: only a
 * test's own call adds a product (addProduct) or ends a billing flow (completeFlow, cancelFlow).
 */
public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static BillingClient flowClient;
    private static ProductDetails flowProduct;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) if (purchase.type.equals(params.productType)) owned.add(purchase);
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.type.equals(product.productType)) found.add(details);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams asked = params.products.get(0);
        ProductDetails details = products.get(asked.productDetails.productId);
        if (details == null || !details.hasOffer(asked.offerToken))
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the store");
        flowClient = this;
        flowProduct = details;
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * A test's call: puts a product in the store, or one more base offer in a product it holds.
     * period is the ISO 8601 billing period of a subscription, null for a one-time product.
     */
    public static ProductDetails addProduct(String productId, String price, String period) {
        ProductDetails details = products.get(productId);
        if (details == null) {
            details = new ProductDetails(productId, period == null ? ProductType.INAPP : ProductType.SUBS);
            products.put(productId, details);
        }
        details.addOffer(price, period);
        return details;
    }

    /**
     * A test's call: the open billing flow ends with a purchase in that state (Purchase.PurchaseState),
     * which the store keeps and later queries return.
     */
    public static Purchase completeFlow(int purchaseState, boolean suspended) {
        Purchase purchase = new Purchase(flowProduct.productId, flowProduct.type, purchaseState,
                suspended, "token-" + (purchases.size() + 1));
        purchases.add(purchase);
        endFlow(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        return purchase;
    }

    /**
     * A test's call: the user leaves the open billing flow.
     */
    public static void cancelFlow() {
        endFlow(new BillingResult(BillingResponseCode.USER_CANCELED, "Cancelled"), null);
    }

    private static void endFlow(BillingResult result, List<Purchase> bought) {
        BillingClient client = flowClient;
        flowClient = null;
        flowProduct = null;
        client.listener.onPurchasesUpdated(result, bought);
    }

    /**
     * A test's call: empties the store.
     */
    public static void reset() {
        products.clear();
        purchases.clear();
        flowClient = null;
        flowProduct = null;
    }
}
