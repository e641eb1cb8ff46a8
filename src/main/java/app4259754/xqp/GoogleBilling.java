/*
 * Wraps the Play Billing client so an app can connect, track which in-app products and
 * subscriptions the user owns, load product details, start a purchase flow and acknowledge
 * purchases. Each billing callback is reposted to a main-thread handler before it touches the
 * shared state or calls the listener. Callers construct the wrapper, call connect, which refreshes
 * both purchase types once ready, and later read isPurchased or arePurchasesLoaded. After close,
 * every public entry point and every late callback returns early, and connect cannot reopen the
 * wrapper.
 */
package app4259754.xqp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small, lifecycle-safe Play Billing wrapper.
 *
 * Notes:
 * - All billing callbacks are posted to the main thread.
 * - Entitlements are always based on Purchase.PurchaseState.PURCHASED and !isSuspended().
 */
public class GoogleBilling {
    public static final String INAPP = BillingClient.ProductType.INAPP;
    public static final String SUBS = BillingClient.ProductType.SUBS;

    private static final String TAG = "GoogleBilling";

    private final BillingClient billingClient;
    /**
     * Bound to the main looper, so the listener calls, set updates and flag changes made inside
     * billing callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the product ids from purchases that are PURCHASED and not suspended, one set per type;
     * isPurchased reads these sets.
     */
    private final Set<String> purchasedInApp = new HashSet<>();
    private final Set<String> purchasedSubs = new HashSet<>();
    /**
     * Holds purchase tokens with an acknowledge request in flight, so a second call for the same
     * token is ignored until the callback removes it.
     */
    private final Set<String> acknowledging = new HashSet<>();
    private final Listener listener;
    /**
     * Each flag turns true after the first successful query of its type and is never reset, not
     * even when a later query fails.
     */
    private boolean loadedInApp = false;
    private boolean loadedSubs = false;
    /**
     * Stops overlapping startConnection calls; it is cleared in both the setup and the disconnect
     * callback.
     */
    private boolean connecting = false;
    private boolean closed = false;
    /**
     * Generation counters: each query bumps its type's counter and captures the value. If INAPP
     * queries 1 and 2 are in flight, a late result from query 1 no longer matches queryInApp == 2
     * and is dropped.
     */
    private int queryInApp = 0;
    private int querySubs = 0;

    public interface Listener {
        void onConnected();
        void onPurchasesChanged(String productType, List<Purchase> purchases);
        void onQueryError(String productType, int responseCode, String message);
        void onPurchaseUpdated(List<Purchase> purchases);
        void onPurchaseCancelled();
        void onError(int responseCode, String message);
    }

    public interface ProductListener {
        void onProductLoaded(ProductDetails productDetails);
    }

    public GoogleBilling(Context context, final Listener listener) {
        this.listener = listener;

        // Pending purchases are enabled for one-time products, so a pending purchase can arrive in
        // PENDING state, which the entitlement filter leaves out.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
            .setListener((billingResult, purchases) -> handler.post(() -> purchasesUpdated(billingResult, purchases)))
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build();
    }

    public void connect() {
        if (closed || connecting) return;
        // An already-ready client skips the handshake and only refreshes purchases.
        if (billingClient.isReady()) {
            refreshPurchases();
            return;
        }

        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is cleared before the closed check. On success, onConnected fires
                // before the refresh, so the listener hears about the connection before any
                // onPurchasesChanged.
                handler.post(() -> {
                    connecting = false;
                    if (closed) return;
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d(TAG, "Connected");
                        listener.onConnected();
                        refreshPurchases();
                    } else error(billingResult);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag, which lets a later connect call start the
                // connection again.
                handler.post(() -> {
                    connecting = false;
                    Log.d(TAG, "Disconnected");
                });
            }
        });
    }

    public boolean isAvailable() {
        return !closed && billingClient.isReady();
    }

    /**
     * Starts two independent async queries. Their results may arrive in either order, and each
     * reports through onPurchasesChanged with its own type.
     */
    public void refreshPurchases() {
        if (closed) return;
        queryPurchases(INAPP);
        queryPurchases(SUBS);
    }

    private void queryPurchases(String productType) {
        final int queryId;
        // Any type other than INAPP is counted against the subscription counter.
        if (INAPP.equals(productType)) queryId = ++queryInApp;
        else queryId = ++querySubs;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build();

        billingClient.queryPurchasesAsync(
            params,
            (billingResult, purchases) -> handler.post(() -> {
                // Ignore stale callbacks from superseded queries.
                if (closed) return;
                if (INAPP.equals(productType) && queryId != queryInApp) return;
                if (SUBS.equals(productType) && queryId != querySubs) return;

                // On failure, the set and the loaded flag keep their previous values.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    listener.onQueryError(productType, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    return;
                }

                Set<String> purchased = INAPP.equals(productType) ? purchasedInApp : purchasedSubs;
                // The set is rebuilt from scratch, so products that are no longer owned drop out.
                // A purchase covering several products adds all of them.
                purchased.clear();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isSuspended()) {
                        purchased.addAll(purchase.getProducts());
                    }
                }
                if (INAPP.equals(productType)) loadedInApp = true;
                else loadedSubs = true;
                listener.onPurchasesChanged(productType, purchases);
            })
        );
    }

    /**
     * An unknown product type gives false.
     */
    public boolean arePurchasesLoaded(String productType) {
        if (INAPP.equals(productType)) return loadedInApp;
        if (SUBS.equals(productType)) return loadedSubs;
        return false;
    }

    public boolean isPurchased(String productId, String productType) {
        if (INAPP.equals(productType)) return purchasedInApp.contains(productId);
        if (SUBS.equals(productType)) return purchasedSubs.contains(productId);
        return false;
    }

    /**
     * Nothing is reported when closed. Failures go to the class listener's onError and never to
     * the ProductListener, so that listener fires only on success.
     */
    public void getProduct(String productId, String productType, final ProductListener listener) {
        if (closed) return;

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build();

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build();

        billingClient.queryProductDetailsAsync(
            params,
            (billingResult, productDetailsResult) -> handler.post(() -> {
                if (closed) return;
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    error(billingResult);
                    return;
                }
                // An empty list is reported as ITEM_UNAVAILABLE through this.listener, because the
                // parameter shadows the field. Only the first details entry is delivered.
                List<ProductDetails> products = productDetailsResult.getProductDetailsList();
                if (products.isEmpty()) {
                    this.listener.onError(BillingResponseCode.ITEM_UNAVAILABLE, "Product not available: " + productId);
                    return;
                }
                listener.onProductLoaded(products.get(0));
            })
        );
    }

    /**
     * Returns silently when closed or when the activity is finishing or destroyed. A null or empty
     * offer token is reported as DEVELOPER_ERROR.
     */
    public void purchase(Activity activity, ProductDetails productDetails, String offerToken) {
        if (closed) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (offerToken == null || offerToken.isEmpty()) {
            listener.onError(
                BillingResponseCode.DEVELOPER_ERROR,
                "Missing offer token"
            );
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder detailsParamsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken);

        BillingFlowParams params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                Collections.singletonList(detailsParamsBuilder.build())
            )
            .build();

        // This result only covers launching the flow. The purchase outcome arrives later through
        // purchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned: refreshing makes the owned item visible.
            refreshPurchases();
        } else if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            error(billingResult);
        }
    }

    /**
     * On OK, the purchases are forwarded and then both types are refreshed, so isPurchased
     * reflects the new item. On ITEM_ALREADY_OWNED only a refresh happens.
     */
    private void purchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (closed) return;
        int code = billingResult.getResponseCode();
        if (code == BillingResponseCode.OK) {
            if (purchases != null) listener.onPurchaseUpdated(purchases);
            refreshPurchases();
        }
        else if (code == BillingResponseCode.USER_CANCELED) listener.onPurchaseCancelled();
        else if (code == BillingResponseCode.ITEM_ALREADY_OWNED) refreshPurchases();
        else error(billingResult);
    }

    /**
     * Only a PURCHASED, non-suspended, unacknowledged purchase is sent; anything else returns
     * without a callback.
     */
    public void acknowledge(Purchase purchase) {
        if (closed) return;
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isSuspended()) return;
        if (purchase.isAcknowledged()) return;

        final String token = purchase.getPurchaseToken();
        if (!acknowledging.add(token)) return;

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(token)
            .build();

        billingClient.acknowledgePurchase(params, billingResult -> handler.post(() -> {
            // The token is removed before the closed check, so the in-flight set empties even
            // after close. On failure, a later acknowledge call for the same purchase can try
            // again.
            acknowledging.remove(token);
            if (closed) return;
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                Log.d(TAG, "Purchase acknowledged");
            } else {
                Log.e(TAG, "Acknowledgement failed; retry on next refresh: " + billingResult.getDebugMessage());
            }
        }));
    }

    /**
     * Every billing failure is both logged and forwarded with its response code.
     */
    private void error(BillingResult billingResult) {
        Log.e(TAG, billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
        listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    /**
     * Setting closed first makes any callback posted afterwards return early.
     */
    public void close() {
        closed = true;
        billingClient.endConnection();
    }
}
