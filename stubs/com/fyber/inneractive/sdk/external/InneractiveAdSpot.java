/*
 * Stand-in for Fyber's ad spot: the ad SDK is not here, and the app only declares fields of this type.
 */
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
}
