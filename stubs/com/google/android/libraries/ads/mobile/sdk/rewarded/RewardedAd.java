/*
 * Stand-in for Google Mobile Ads' rewarded ad: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public class RewardedAd {
}
