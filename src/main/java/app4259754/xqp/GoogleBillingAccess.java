/*
 * Gates one Google Play product behind a purchase flow that runs through GoogleBillingCoordinator.
 * The product is either the app-wide "sinads" flag, when sectionId is null, or one section.
 * configure attaches the object to the coordinator. refresh then asks for purchases, and the
 * coordinator's callbacks feed acceptPurchases, which stores the owned state in SharedPreferences
 * under key(). A stage machine moves from CHECKING to PRODUCT while details load, then DIALOG for
 * the offer, BUYING during checkout, and ACTIVE once the product is owned. The activity is held
 * weakly, and the single UI slot is shared with other instances through acquireUi and releaseUi,
 * so exit paths end in finishUi to reset the stage and free the slot.
 */
package app4259754.xqp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.ref.WeakReference;
import java.util.List;

class GoogleBillingAccess implements GoogleBilling.Listener {
    /**
     * Limit for a purchase query or a product-details load before onTimeout gives up; four times
     * this (120000 ms) also bounds the checkout stage.
     */
    private static final long QUERY_TIMEOUT_MS = 30_000L;
    /**
     * Minimum gap between non-forced refreshes; refresh(false) called 20 s after the last attempt
     * returns without querying.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Stages of the UI flow; IDLE means no flow holds the UI, and finishUi always sets it.
     */
    private static final int IDLE = 0, CHECKING = 1, PRODUCT = 2,
            DIALOG = 3, BUYING = 4, ACTIVE = 5;

    private final GoogleBillingCoordinator coordinator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SharedPreferences prefs;
    private final Integer sectionId;
    /**
     * An empty id means disabled, since enabled() checks only this field.
     */
    private String productId = "";
    private String type = "inapp";
    /**
     * Non-null only while configured with a product and attached; it is the same object as
     * coordinator and marks whether configure attached this instance.
     */
    private GoogleBillingCoordinator billing;
    private int stage = IDLE;
    private AlertDialog dialog;
    private Application.ActivityLifecycleCallbacks lifecycle;
    /**
     * Held weakly so a closed activity is not kept alive; liveActivity also filters out finishing
     * or destroyed activities.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String message = "";
    private String buttonColor = "";
    private Runnable openSection;
    /**
     * True from connect until the first matching query result, query error, error or timeout; it
     * blocks overlapping queries.
     */
    private boolean refreshing;
    /**
     * elapsedRealtime of the last started query; 0 means none yet, so no throttling applies.
     */
    private long lastAttempt;
    private final Runnable timeout = this::onTimeout;
    private final Runnable releasePurchaseUi = this::finishUi;

    /**
     * Runs QUERY_TIMEOUT_MS after refresh or loadProduct. It clears refreshing so a later refresh
     * can retry, and it aborts the UI only while still waiting on purchases or product details.
     */
    private void onTimeout() {
        refreshing = false;
        if (stage == CHECKING || stage == PRODUCT)
            fail(context.getString(R.string.gb_connection_error));
    }

    /**
     * The constructor only stores the coordinator; attaching happens in configure. The lifecycle
     * callback closes the flow when its own activity is destroyed, so the dialog and the UI slot
     * are not left on a dead window. It is registered only when the application context is an
     * Application, and dispose unregisters it.
     */
    GoogleBillingAccess(Context context, GoogleBillingCoordinator billing, Integer sectionId) {
        this.coordinator = billing;
        this.sectionId = sectionId;
        this.context = context.getApplicationContext();
        // File "sh" holds this class's keys alongside the section and "sinads" keys read by
        // paypalActive.
        this.prefs = this.context.getSharedPreferences("sh", Context.MODE_PRIVATE);
        if (this.context instanceof Application) {
            lifecycle = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityDestroyed(Activity activity) {
                    if (GoogleBillingAccess.this.activity.get() == activity) finishUi();
                }
                @Override public void onActivityCreated(Activity a, Bundle s) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            };
            ((Application) this.context).registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    boolean enabled() {
        return !productId.isEmpty();
    }

    /**
     * An unchanged id and type with an existing attachment only re-syncs the flag. Otherwise the
     * old attachment, UI, timeout and throttle are reset before switching. A null or blank id
     * becomes "" and disables access; configure(" pro ", true) stores "pro" with type "subs".
     */
    void configure(String productId, boolean subscription) {
        String nextId = productId == null ? "" : productId.trim();
        String nextType = subscription ? "subs" : "inapp";
        if (nextId.equals(this.productId) && nextType.equals(type) && billing != null) {
            applyState();
            return;
        }
        if (billing != null) coordinator.detach(this);
        billing = null;
        finishUi();
        handler.removeCallbacks(timeout);
        refreshing = false;
        // Reset so the new product's first refresh(false) is not throttled by the old product's
        // attempt.
        lastAttempt = 0L;
        this.productId = nextId;
        type = nextType;
        if (!enabled()) {
            // Hand the no-ads flag back to the PayPal state alone
            if (sectionId == null && prefs.getBoolean("gb_sa_managed", false))
                prefs.edit().putBoolean("sinads", paypalActive()).putBoolean("gb_sa_managed", false).apply();
            return;
        }
        // Remember the PayPal no-ads state before Google billing manages the flag
        if (sectionId == null && !prefs.getBoolean("gb_sa_managed", false))
            prefs.edit().putBoolean("gb_sa_paypal", prefs.getBoolean("sinads", false))
                    .putBoolean("gb_sa_managed", true).apply();
        billing = coordinator;
        coordinator.attach(this);
        // Writes the flag at once from stored results, without waiting for a query.
        applyState();
    }

    /**
     * Prefix for per-product keys with suffixes _active, _known and _checked. Section 7, type
     * "subs" and product "pro" give "gb_sc_7_subs_pro", so each type and product keeps separate
     * state.
     */
    private String key() {
        return (sectionId == null ? "gb_sa_" : "gb_sc_" + sectionId + "_") + type + "_" + productId;
    }

    boolean hasAccess() {
        // Makes no query: it reads the last stored Google result and the payment expiry, so it is
        // only as fresh as the last acceptPurchases.
        return enabled() && (googleActive() || paypalActive());
    }

    boolean hasLiveUi() {
        // coordinator.acquireUi uses this to decide whether another instance may take over the UI
        // slot.
        return stage != IDLE && liveActivity() != null;
    }

    /**
     * Configuring with an empty id detaches, closes the UI and hands the flag back before the
     * lifecycle callback is removed.
     */
    void dispose() {
        configure("", false);
        Application.ActivityLifecycleCallbacks current = lifecycle;
        if (current != null) ((Application) context).unregisterActivityLifecycleCallbacks(current);
    }

    private boolean googleActive() {
        return enabled() && prefs.getBoolean(key() + "_active", false);
    }

    /**
     * A section needs its "_pagada" flag and a current time before its "_fhasta" epoch-ms value;
     * the default of 0 counts a missing value as expired. The app-wide case uses the gb_sa_paypal
     * snapshot and "sinads_fhasta" the same way.
     */
    private boolean paypalActive() {
        if (sectionId != null)
            return prefs.getBoolean("secc" + sectionId + "_pagada", false)
                    && System.currentTimeMillis() < prefs.getLong("secc" + sectionId + "_fhasta", 0L);
        return prefs.getBoolean("gb_sa_paypal", false)
                && System.currentTimeMillis() < prefs.getLong("sinads_fhasta", 0L);
    }

    private void applyState() {
        // Only the enabled app-wide instance writes "sinads"; section instances leave it alone.
        if (sectionId != null || !enabled()) return;
        prefs.edit().putBoolean("sinads", googleActive() || paypalActive()).apply();
    }

    void recordPaypalPayment() {
        // Stores nothing unless Google billing currently manages the flag.
        if (sectionId == null && prefs.getBoolean("gb_sa_managed", false)) {
            prefs.edit().putBoolean("gb_sa_paypal", true).apply();
            applyState();
        }
    }

    /**
     * The order matters. A flow on a dead activity is cleared first, a running product load or
     * open offer dialog is left undisturbed, and the flag is re-synced before throttling is
     * checked. force skips only the 60 s gap, not a query already in flight, and the coordinator
     * may still skip the connect.
     */
    void refresh(boolean force) {
        if (!enabled() || billing == null) return;
        if (stage != IDLE && liveActivity() == null) finishUi();
        if (stage == PRODUCT || stage == DIALOG) return;
        applyState();
        long now = SystemClock.elapsedRealtime();
        if (refreshing) return;
        if (!force && lastAttempt != 0 && now - lastAttempt < REFRESH_INTERVAL_MS) return;
        refreshing = true;
        lastAttempt = now;
        handler.removeCallbacks(timeout);
        // The timeout is armed before connect so a request that never answers still clears
        // refreshing.
        handler.postDelayed(timeout, QUERY_TIMEOUT_MS);
        billing.connect(type);
    }

    void show(Activity owner, String text, String color) {
        showSection(owner, text, color, null);
    }

    /**
     * Opens the flow for owner. It returns early if this instance already has a live flow or the
     * coordinator keeps the slot for another instance. Stored access shows the active state at
     * once with a throttled background refresh; otherwise it enters CHECKING and forces a query
     * whose result leads to loadProduct or showActive.
     */
    void showSection(Activity owner, String text, String color, Runnable openAfterActive) {
        if (!enabled() || owner.isFinishing() || owner.isDestroyed()) return;
        if (stage != IDLE && liveActivity() != null) return;
        // Clears a leftover flow whose activity has died before taking the slot.
        finishUi();
        if (!coordinator.acquireUi(this)) return;
        openSection = openAfterActive;
        activity = new WeakReference<>(owner);
        message = text == null ? "" : text;
        buttonColor = color == null ? "" : color;
        applyState();
        if (googleActive() || paypalActive()) {
            showActive();
            refresh(false);
            return;
        }
        stage = CHECKING;
        Toast.makeText(owner, R.string.comprobando_pago, Toast.LENGTH_SHORT).show();
        refresh(true);
    }

    @Override public void onConnected() {}

    @Override
    public void onPurchasesChanged(String purchaseType, List<Purchase> purchases) {
        // The coordinator broadcasts results for both types, so other types are dropped here. In
        // PRODUCT the pending timeout belongs to loadProduct and is kept.
        if (!enabled() || !type.equals(purchaseType)) return;
        refreshing = false;
        if (stage != PRODUCT) handler.removeCallbacks(timeout);
        acceptPurchases(purchases, true);
    }

    @Override
    public void onPurchaseUpdated(List<Purchase> purchases) {
        // Checkout updates carry no type, so acceptPurchases filters them only by product id.
        if (enabled()) acceptPurchases(purchases, false);
    }

    /**
     * informative marks a full query result, where a missing product means not owned. Updates
     * (false) are ignored unless they name the product and change stored state only when it is
     * owned. A query with no matching purchase stores _active=false and _known=true and sets
     * _checked, while the same list as an update changes nothing.
     */
    private void acceptPurchases(List<Purchase> purchases, boolean informative) {
        boolean owned = false, pending = false, matched = false;
        for (Purchase purchase : purchases) {
            if (!purchase.getProducts().contains(productId)) continue;
            matched = true;
            // Suspended purchases count as not owned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isSuspended())
                owned = true;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
        }
        if (!informative && !matched) return;
        if (informative || owned) {
            boolean previousActive = prefs.getBoolean(key() + "_active", false);
            boolean previousKnown = prefs.getBoolean(key() + "_known", false);
            long previousChecked = prefs.getLong(key() + "_checked", 0L);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean(key() + "_active", owned).putBoolean(key() + "_known", true);
            if (informative) editor.putLong(key() + "_checked", System.currentTimeMillis());
            // commit is synchronous so applyState and the next UI step see the written values. On
            // failure the earlier values are written back and the flow stops.
            if (!editor.commit()) {
                // Restore the previous values when the synchronous write fails
                prefs.edit().putBoolean(key() + "_active", previousActive)
                        .putBoolean(key() + "_known", previousKnown)
                        .putLong(key() + "_checked", previousChecked).apply();
                if (stage != IDLE) fail(context.getString(R.string.gb_storage_error));
                return;
            }
            applyState();
        }
        // Every purchase naming the product is acknowledged, then the active state is shown unless
        // no flow is open or it already is.
        if (owned) {
            for (Purchase purchase : purchases)
                if (purchase.getProducts().contains(productId)) billing.acknowledge(purchase);
            if (stage != IDLE && stage != ACTIVE) showActive();
        } else if (pending) {
            if (stage != IDLE)
                fail(context.getString(sectionId == null ? R.string.gb_pending
                        : R.string.gb_section_pending));
        } else if (informative && stage == CHECKING) {
            loadProduct();
        } else if (informative && stage == ACTIVE && !paypalActive()) {
            fail(context.getString(R.string.gb_no_active_purchase));
        }
    }

    @Override
    public void onQueryError(String queryType, int code, String message) {
        // Query errors stop only the CHECKING stage; an ACTIVE dialog or a running product load is
        // left as it is.
        if (!type.equals(queryType)) return;
        refreshing = false;
        if (stage != PRODUCT) handler.removeCallbacks(timeout);
        Log.w("GoogleBillingAccess", "Purchase query " + code + ": " + message);
        if (stage == CHECKING) fail(context.getString(R.string.gb_connection_error));
    }

    @Override
    public void onError(int code, String message) {
        refreshing = false;
        handler.removeCallbacks(timeout);
        Log.w("GoogleBillingAccess", code + ": " + message);
        if (stage != IDLE) fail(context.getString(R.string.gb_purchase_error, code));
    }

    @Override public void onPurchaseCancelled() { finishUi(); }

    /**
     * Product and type are captured so that details arriving after configure changed them, or
     * after the stage left PRODUCT (for example after a timeout), are dropped.
     */
    private void loadProduct() {
        if (liveActivity() == null) {
            finishUi();
            return;
        }
        stage = PRODUCT;
        handler.postDelayed(timeout, QUERY_TIMEOUT_MS);
        String targetProduct = productId;
        String targetType = type;
        billing.getProduct(targetProduct, targetType, details -> {
            if (stage != PRODUCT || !targetProduct.equals(productId) || !targetType.equals(type))
                return;
            handler.removeCallbacks(timeout);
            showProduct(details);
        });
    }

    /**
     * Exactly one base offer must qualify. For subscriptions that is an offer with no offer id, no
     * installment plan and one infinitely recurring phase. For one-time products it is an offer
     * with no offer id, rental or preorder. Zero or several qualifying offers, or a period
     * periodText cannot name, is reported as a configuration error.
     */
    private void showProduct(ProductDetails details) {
        Activity owner = liveActivity();
        if (owner == null) {
            finishUi();
            return;
        }
        String offerToken = null;
        String terms = null;
        int eligibleOffers = 0;
        if ("subs".equals(type)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null) for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (offer.getOfferId() != null || offer.getInstallmentPlanDetails() != null) continue;
                List<ProductDetails.PricingPhase> phases =
                        offer.getPricingPhases().getPricingPhaseList();
                if (phases.size() != 1 || phases.get(0).getRecurrenceMode()
                        != ProductDetails.RecurrenceMode.INFINITE_RECURRING) continue;
                eligibleOffers++;
                offerToken = offer.getOfferToken();
                String period = periodText(phases.get(0).getBillingPeriod());
                if (period != null) terms = context.getString(sectionId == null
                                ? R.string.gb_subscription_terms : R.string.gb_section_subscription_terms,
                        phases.get(0).getFormattedPrice(), period);
            }
        } else {
            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeOffers =
                    details.getOneTimePurchaseOfferDetailsList();
            if (oneTimeOffers != null) for (ProductDetails.OneTimePurchaseOfferDetails offer :
                    oneTimeOffers) {
                if (offer.getOfferId() != null || offer.getRentalDetails() != null
                        || offer.getPreorderDetails() != null) continue;
                eligibleOffers++;
                offerToken = offer.getOfferToken();
                terms = context.getString(sectionId == null
                        ? R.string.gb_lifetime_terms : R.string.gb_section_lifetime_terms,
                        offer.getFormattedPrice());
            }
        }
        if (eligibleOffers != 1 || offerToken == null || offerToken.isEmpty() || terms == null) {
            fail(context.getString(R.string.gb_configuration_error));
            return;
        }
        String sameProduct = productId;
        String sameType = type;
        // A non-blank caller message replaces the generated price terms.
        String final_message = message.trim().isEmpty() ? terms : message.trim();
        String purchaseToken = offerToken;
        stage = DIALOG;
        dialog = new AlertDialog.Builder(owner).setMessage(final_message)
                .setNegativeButton(R.string.cancelar, (dialogInterface, which) -> finishUi())
                .setPositiveButton(R.string.aceptar, (dialogInterface, which) -> {
                    // Rechecked at click time: the product may have changed or the activity gone
                    // while the dialog was open, and access that arrived meanwhile avoids a second
                    // purchase.
                    if (!sameProduct.equals(productId) || !sameType.equals(type) || liveActivity() == null) {
                        finishUi();
                        return;
                    }
                    if (googleActive() || paypalActive()) {
                        showActive();
                        return;
                    }
                    stage = BUYING;
                    // If checkout never reports back, finishUi frees the UI after 120000 ms;
                    // showActive and finishUi cancel this.
                    handler.postDelayed(releasePurchaseUi, QUERY_TIMEOUT_MS * 4);
                    billing.purchase(owner, details, purchaseToken);
                }).create();
        dialog.setOnCancelListener(dialogInterface -> finishUi());
        displayDialog();
    }

    /**
     * Maps billing periods to text. Unlisted periods such as "P2W" return null, which leaves terms
     * unset and makes showProduct report a configuration error.
     */
    private String periodText(String period) {
        switch (period) {
            case "P1W": return context.getString(R.string.gb_week);
            case "P4W": return context.getString(R.string.gb_four_weeks);
            case "P1M": return context.getString(R.string.gb_month);
            case "P2M": return context.getString(R.string.gb_months, 2);
            case "P3M": return context.getString(R.string.gb_months, 3);
            case "P4M": return context.getString(R.string.gb_months, 4);
            case "P6M": return context.getString(R.string.gb_months, 6);
            case "P8M": return context.getString(R.string.gb_months, 8);
            case "P1Y": return context.getString(R.string.gb_year);
            default: return null;
        }
    }

    private void showActive() {
        Activity owner = liveActivity();
        if (owner == null) {
            finishUi();
            return;
        }
        // A section with a pending callback skips the dialog. finishUi clears openSection, so the
        // callback is read first, and it runs only if hasAccess still holds.
        if (sectionId != null && openSection != null) {
            Runnable open = openSection;
            finishUi();
            if (open != null && hasAccess()) open.run();
            return;
        }
        // Replaces any offer dialog and cancels the checkout timer before showing the active
        // message.
        if (dialog != null) dialog.dismiss();
        handler.removeCallbacks(releasePurchaseUi);
        stage = ACTIVE;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setMessage(sectionId == null ? R.string.sinads_activado : R.string.gb_section_active)
                .setPositiveButton(R.string.aceptar, (dialogInterface, which) -> finishUi());
        // The manage button appears only for subscriptions with stored Google ownership, not for
        // the external payment, and opens the store's subscription page for this product and
        // package.
        if ("subs".equals(type) && googleActive()) {
            String subscription = productId;
            builder.setNeutralButton(R.string.gb_manage, (dialogInterface, which) -> {
                Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                        .appendQueryParameter("sku", subscription)
                        .appendQueryParameter("package", context.getPackageName())
                        .build();
                try {
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(owner, R.string.gb_connection_error, Toast.LENGTH_LONG).show();
                }
                finishUi();
            });
        }
        dialog = builder.create();
        dialog.setOnCancelListener(dialogInterface -> finishUi());
        displayDialog();
    }

    /**
     * Shows the dialog with a monospace message. buttonColor is hex without "#", so "FF0000"
     * becomes "#FF0000". An unparsable color is logged while the dialog stays shown; a
     * BadTokenException from a gone window ends the flow.
     */
    private void displayDialog() {
        try {
            dialog.show();
            TextView view = dialog.findViewById(android.R.id.message);
            if (view != null) view.setTypeface(Typeface.MONOSPACE);
            if (!buttonColor.isEmpty()) {
                int color = Color.parseColor("#" + buttonColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(color);
            }
        } catch (IllegalArgumentException e) {
            Log.w("GoogleBillingAccess", "Dialog/color unavailable", e);
        } catch (WindowManager.BadTokenException e) {
            finishUi();
        }
    }

    private Activity liveActivity() {
        Activity owner = activity.get();
        return owner == null || owner.isFinishing() || owner.isDestroyed() ? null : owner;
    }

    /**
     * The toast needs a live activity; the flow ends either way.
     */
    private void fail(String text) {
        Activity owner = liveActivity();
        if (owner != null) Toast.makeText(owner, text, Toast.LENGTH_LONG).show();
        finishUi();
    }

    /**
     * Common reset: it cancels the checkout timer, dismisses the dialog, returns to IDLE, drops
     * the section callback, frees the coordinator slot and forgets the activity. It leaves the
     * query timeout and refreshing alone, so a running query can still record its result.
     */
    private void finishUi() {
        handler.removeCallbacks(releasePurchaseUi);
        if (dialog != null) {
            try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
            dialog = null;
        }
        stage = IDLE;
        openSection = null;
        coordinator.releaseUi(this);
        activity.clear();
    }
}
