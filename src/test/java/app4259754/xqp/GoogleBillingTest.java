package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private static final String PREMIUM = "https://html.builder.example/ac24_plugins/render.php?instance_id=pr3m1u02";

    private Application app;
    private SharedPreferences sh;
    private empezar activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sh = app.getSharedPreferences("sh", Context.MODE_PRIVATE);
        BillingClient.reset();
    }

    private void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tapPremium() {
        tap(((LinearLayout) activity.findViewById(R.id.secciones)).getChildAt(1));
    }

    private AlertDialog offer() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Taps the paid section, accepts its offer and ends the billing flow with that purchase.
     */
    private Purchase buyPremium(int purchaseState, boolean suspended) {
        BillingClient.addProduct("seccion_premium", "2,99 €", null);
        activity = EmpezarTest.start(null);
        tapPremium();
        tap(offer().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(loaded());
        Purchase purchase = BillingClient.completeFlow(purchaseState, suspended);
        ShadowLooper.idleMainLooper();
        return purchase;
    }

    @Test
    public void paidSectionOpensAfterItsPurchase() {
        Purchase purchase = buyPremium(Purchase.PurchaseState.PURCHASED, false);
        assertEquals(app.getString(R.string.gb_section_lifetime_terms, "2,99 €"), message(offer()));
        assertEquals(PREMIUM, loaded());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void paypalAccessOpensThePaidSectionAtOnce() {
        activity = EmpezarTest.start(null);
        sh.edit().putBoolean("secc2_pagada", true)
                .putLong("secc2_fhasta", ShadowSystem.currentTimeMillis() + 24L * 60 * 60 * 1000).commit();
        tapPremium();
        assertEquals(PREMIUM, loaded());
    }

    @Test
    public void sectionsSharingAProductShowTheConfigurationError() {
        sh.edit().putString("idseccs", "1,2,3").putBoolean("s3_depago", true)
                .putString("s3_cod_gbilling", "seccion_premium").commit();
        BillingClient.addProduct("seccion_premium", "2,99 €", null);
        activity = EmpezarTest.start(null);
        tapPremium();
        assertEquals(app.getString(R.string.gb_configuration_error), ShadowToast.getTextOfLatestToast());
        assertNull(loaded());
    }

    @Test
    public void removeAdsSubscriptionSetsSinadsAndOffersManage() {
        BillingClient.addProduct("sin_anuncios", "1,99 €", "P1M");
        activity = EmpezarTest.start(null);
        tap(activity.findViewById(R.id.sinads));
        assertEquals(app.getString(R.string.gb_subscription_terms, "1,99 €", "mes"), message(offer()));

        tap(offer().getButton(AlertDialog.BUTTON_POSITIVE));
        BillingClient.completeFlow(Purchase.PurchaseState.PURCHASED, false);
        ShadowLooper.idleMainLooper();
        assertTrue(sh.getBoolean("sinads", false));
        assertEquals(app.getString(R.string.sinads_activado), message(offer()));
        assertEquals(app.getString(R.string.gb_manage),
                offer().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void cancelledRemoveAdsPurchaseLeavesAdsOn() {
        BillingClient.addProduct("sin_anuncios", "1,99 €", "P1M");
        activity = EmpezarTest.start(null);
        tap(activity.findViewById(R.id.sinads));
        tap(offer().getButton(AlertDialog.BUTTON_POSITIVE));
        BillingClient.cancelFlow();
        ShadowLooper.idleMainLooper();
        assertFalse(sh.getBoolean("sinads", true));
        assertFalse(offer().isShowing());
    }

    @Test
    public void pendingPurchaseKeepsTheSectionClosed() {
        buyPremium(Purchase.PurchaseState.PENDING, false);
        assertEquals(app.getString(R.string.gb_section_pending), ShadowToast.getTextOfLatestToast());
        assertNull(loaded());
    }

    @Test
    public void suspendedPurchaseGrantsNoAccess() {
        buyPremium(Purchase.PurchaseState.PURCHASED, true);
        assertNull(loaded());
        assertFalse(activity.billing.canEnter(2));
    }

    @Test
    public void offersThatAreNotExactlyOneKnownBaseOfferAreAConfigurationError() {
        BillingClient.addProduct("seccion_premium", "2,99 €", null);
        BillingClient.addProduct("seccion_premium", "1,99 €", null);
        BillingClient.addProduct("sin_anuncios", "1,99 €", "P5D");
        activity = EmpezarTest.start(null);
        tapPremium();
        assertEquals(app.getString(R.string.gb_configuration_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(activity.findViewById(R.id.sinads));
        assertEquals(app.getString(R.string.gb_configuration_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyToASupersededPurchaseQueryIsDropped() {
        List<String> answered = new ArrayList<>();
        GoogleBilling billing = new GoogleBilling(app, new GoogleBilling.Listener() {
            @Override public void onConnected() {}
            @Override public void onPurchasesChanged(String type, List<Purchase> purchases) { answered.add(type); }
            @Override public void onQueryError(String type, int code, String message) {}
            @Override public void onPurchaseUpdated(List<Purchase> purchases) {}
            @Override public void onPurchaseCancelled() {}
            @Override public void onError(int code, String message) {}
        });
        billing.connect();
        ShadowLooper.idleMainLooper();
        answered.clear();
        billing.refreshPurchases();
        billing.refreshPurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("inapp", "subs"), answered);
        assertTrue(billing.arePurchasesLoaded(GoogleBilling.SUBS));
    }
}
