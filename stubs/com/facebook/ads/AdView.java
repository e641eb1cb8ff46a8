/*
 * Stand-in for Meta Audience Network's banner view: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.facebook.ads;

public class AdView {
}
