/*
 * Stand-in for Unity Ads' banner view: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.unity3d.services.banners;

public class BannerView {
}
