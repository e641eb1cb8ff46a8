package app4259754.xqp;

import android.content.Context;

/**
 * The no-ads access: a GoogleBillingAccess without a section id.
 */
final class GoogleBillingSinAds extends GoogleBillingAccess {

    GoogleBillingSinAds(Context context, GoogleBillingCoordinator billing) {
        super(context, billing, null);
    }

}
