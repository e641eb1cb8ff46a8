/*
 * Stand-in for Google Mobile Ads' ad load callback: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
}
