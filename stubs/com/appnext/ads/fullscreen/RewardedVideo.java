/*
 * Stand-in for Appnext's rewarded video: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.appnext.ads.fullscreen;

public class RewardedVideo {
}
