/*
 * Stand-in for the Play Billing client library (com.android.billingclient.api): the Play Store
 * billing service that it talks to is not here. Only the members the app calls; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A product of the store with its base offers: one-time offers for "inapp", and for "subs"
 * offers of one infinitely recurring phase.
 */
public class ProductDetails {

    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
    }

    final String productId;
    final String type;
    private final List<SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers = new ArrayList<>();

    ProductDetails(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }

    void addOffer(String price, String period) {
        String token = productId + "-offer-" + (subscriptionOffers.size() + oneTimeOffers.size() + 1);
        if (BillingClient.ProductType.SUBS.equals(type))
            subscriptionOffers.add(new SubscriptionOfferDetails(token, new PricingPhase(price, period)));
        else oneTimeOffers.add(new OneTimePurchaseOfferDetails(token, price));
    }

    boolean hasOffer(String token) {
        for (SubscriptionOfferDetails offer : subscriptionOffers) if (offer.token.equals(token)) return true;
        for (OneTimePurchaseOfferDetails offer : oneTimeOffers) if (offer.token.equals(token)) return true;
        return false;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(type) ? subscriptionOffers : null;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return BillingClient.ProductType.INAPP.equals(type) ? oneTimeOffers : null;
    }

    public static final class SubscriptionOfferDetails {
        private final String token;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String token, PricingPhase phase) {
            this.token = token;
            this.phases = new PricingPhases(phase);
        }

        public String getOfferId() { return null; }

        public InstallmentPlanDetails getInstallmentPlanDetails() { return null; }

        public PricingPhases getPricingPhases() { return phases; }

        public String getOfferToken() { return token; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(PricingPhase phase) { list = Collections.singletonList(phase); }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String price;
        private final String period;

        PricingPhase(String price, String period) {
            this.price = price;
            this.period = period;
        }

        public String getFormattedPrice() { return price; }

        public String getBillingPeriod() { return period; }

        public int getRecurrenceMode() { return RecurrenceMode.INFINITE_RECURRING; }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String token;
        private final String price;

        OneTimePurchaseOfferDetails(String token, String price) {
            this.token = token;
            this.price = price;
        }

        public String getOfferId() { return null; }

        public RentalDetails getRentalDetails() { return null; }

        public PreorderDetails getPreorderDetails() { return null; }

        public String getOfferToken() { return token; }

        public String getFormattedPrice() { return price; }
    }

    public static final class InstallmentPlanDetails {}

    public static final class RentalDetails {}

    public static final class PreorderDetails {}
}
