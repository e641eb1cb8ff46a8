/*
 * Stand-in for Start.io's full-screen ad: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.startapp.sdk.adsbase;

public class StartAppAd {
}
