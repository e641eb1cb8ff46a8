/*
 * Stand-in for Mintegral's banner view: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.mbridge.msdk.out;

public class MBBannerView {
}
