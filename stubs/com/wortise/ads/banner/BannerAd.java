/*
 * Stand-in for Wortise's banner: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.wortise.ads.banner;

public class BannerAd {
}
