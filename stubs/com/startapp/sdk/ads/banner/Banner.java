/*
 * Stand-in for Start.io's banner: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.startapp.sdk.ads.banner;

public class Banner {
}
