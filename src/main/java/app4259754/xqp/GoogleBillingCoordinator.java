/*
 * Shares one GoogleBilling connection among GoogleBillingAccess instances: one per section built
 * by configureSections, plus the lazily made GoogleBillingSinAds. Attached instances get billing
 * callbacks through a copy of the listener set, so they can attach or detach while a broadcast is
 * running. A single UI slot (uiOwner) lets only one instance show its purchase flow at a time, and
 * connect throttles repeated query requests.
 */
package app4259754.xqp;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GoogleBillingCoordinator implements GoogleBilling.Listener {
    private final Context context;
    private final GoogleBilling billing;
    /**
     * Insertion order means broadcasts reach instances in the order they attached.
     */
    private final Set<GoogleBillingAccess> listeners = new LinkedHashSet<>();
    private final Map<Integer, GoogleBillingAccess> sections = new HashMap<>();
    /**
     * Sections whose product id is also used by another section or by the no-ads product; canEnter
     * and showSection refuse them.
     */
    private final Set<Integer> invalidSections = new HashSet<>();
    /**
     * Types with a query requested and not yet answered.
     */
    private final Set<String> queries = new HashSet<>();
    private GoogleBillingAccess uiOwner;
    private GoogleBillingSinAds noAds;
    private long requestedAt;

    GoogleBillingCoordinator(Context context) {
        this.context = context.getApplicationContext();
        billing = new GoogleBilling(this.context, this);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    GoogleBillingSinAds noAds() {
        if (noAds == null) noAds = new GoogleBillingSinAds(context, this);
        return noAds;
    }

    /**
     * Requires depago set and a non-blank cod_gbilling.
     */
    static boolean usesGoogle(Seccion section) {
        return section != null && section.depago && section.cod_gbilling != null
                && !section.cod_gbilling.trim().isEmpty();
    }

    /**
     * The first pass counts ids, and the second configures only sections whose id is used once,
     * reusing existing instances. If sections 3 and 5 both use "pro", the count is 2 and both are
     * marked invalid; an id equal to noAdsId also counts 2. Instances for sections that are no
     * longer valid are then disposed and removed.
     */
    void configureSections(Seccion[] downloaded, String noAdsId) {
        // Count how often each product id is used; shared ids make the sections invalid
        Map<String, Integer> usedProducts = new HashMap<>();
        if (noAdsId != null && !noAdsId.trim().isEmpty()) usedProducts.put(noAdsId.trim(), 1);
        if (downloaded != null) for (Seccion section : downloaded) if (usesGoogle(section)) {
            String productId = section.cod_gbilling.trim();
            usedProducts.put(productId, usedProducts.containsKey(productId)
                    ? usedProducts.get(productId) + 1 : 1);
        }
        Set<Integer> valid = new HashSet<>();
        invalidSections.clear();
        if (downloaded != null) for (Seccion section : downloaded) if (usesGoogle(section)) {
            // The first pass counted this id, so the lookup is at least 1 and never null.
            if (usedProducts.get(section.cod_gbilling.trim()) != 1) {
                invalidSections.add(section.id);
                continue;
            }
            valid.add(section.id);
            GoogleBillingAccess access = sections.get(section.id);
            if (access == null) {
                access = new GoogleBillingAccess(context, this, section.id);
                sections.put(section.id, access);
            }
            access.configure(section.cod_gbilling, section.es_subscrip);
        }
        Iterator<Map.Entry<Integer, GoogleBillingAccess>> iterator = sections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, GoogleBillingAccess> entry = iterator.next();
            if (!valid.contains(entry.getKey())) {
                entry.getValue().dispose();
                iterator.remove();
            }
        }
    }

    boolean canEnter(int sectionId) {
        GoogleBillingAccess access = sections.get(sectionId);
        return !invalidSections.contains(sectionId) && access != null && access.hasAccess();
    }

    /**
     * A missing instance and a shared product both lead to the configuration-error toast.
     */
    void showSection(Activity activity, int sectionId, String text, String color,
                     Runnable openWhenActive) {
        GoogleBillingAccess access = sections.get(sectionId);
        if (invalidSections.contains(sectionId) || access == null) {
            Log.w("GoogleBillingSections", "Missing or duplicate product for section " + sectionId);
            Toast.makeText(activity, R.string.gb_configuration_error, Toast.LENGTH_LONG).show();
            return;
        }
        access.showSection(activity, text, color, openWhenActive);
    }

    void refreshAll() {
        // Non-forced, so each instance still applies its own 60 s throttle.
        for (GoogleBillingAccess listener : snapshot()) listener.refresh(false);
    }

    void attach(GoogleBillingAccess listener) {
        listeners.add(listener);
    }

    void detach(GoogleBillingAccess listener) {
        listeners.remove(listener);
        // Detaching also frees the UI slot if this instance held it.
        releaseUi(listener);
    }

    /**
     * Another owner keeps the slot only while it has a non-idle stage on a live activity;
     * otherwise the caller takes over. The same owner can always re-acquire it.
     */
    boolean acquireUi(GoogleBillingAccess listener) {
        if (uiOwner != null && uiOwner != listener && uiOwner.hasLiveUi()) return false;
        uiOwner = listener;
        return true;
    }

    void releaseUi(GoogleBillingAccess listener) {
        if (uiOwner == listener) uiOwner = null;
    }

    @Override public void onConnected() {}

    void connect(String type) {
        long now = SystemClock.elapsedRealtime();
        // A second request within 30 s is skipped while its type is still unanswered. Both types
        // are marked, and requestedAt is shared, so one connect covers either type.
        if (queries.contains(type) && now - requestedAt < 30_000L) return;
        queries.add("inapp");
        queries.add("subs");
        requestedAt = now;
        billing.connect();
    }
    void getProduct(String productId, String type, GoogleBilling.ProductListener listener) {
        billing.getProduct(productId, type, listener);
    }
    void purchase(Activity activity, ProductDetails product, String offerToken) {
        billing.purchase(activity, product, offerToken);
    }
    void acknowledge(Purchase purchase) { billing.acknowledge(purchase); }

    private List<GoogleBillingAccess> snapshot() {
        return new ArrayList<>(listeners);
    }

    @Override public void onPurchasesChanged(String type, List<Purchase> purchases) {
        queries.remove(type);
        for (GoogleBillingAccess listener : snapshot()) listener.onPurchasesChanged(type, purchases);
    }
    @Override public void onPurchaseUpdated(List<Purchase> purchases) {
        for (GoogleBillingAccess listener : snapshot()) listener.onPurchaseUpdated(purchases);
    }
    @Override public void onQueryError(String type, int code, String message) {
        queries.remove(type);
        for (GoogleBillingAccess listener : snapshot()) listener.onQueryError(type, code, message);
    }
    /**
     * Cancellation goes only to the UI owner, the instance that started checkout.
     */
    @Override public void onPurchaseCancelled() {
        GoogleBillingAccess owner = uiOwner;
        if (owner != null) owner.onPurchaseCancelled();
    }
    @Override public void onError(int code, String message) {
        // Any error clears every in-flight marker, so the next connect is not throttled.
        queries.clear();
        for (GoogleBillingAccess listener : snapshot()) listener.onError(code, message);
    }
}
