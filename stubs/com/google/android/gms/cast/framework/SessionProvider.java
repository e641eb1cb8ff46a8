/*
 * Stand-in for the Cast framework (com.google.android.gms.cast.framework): it needs Google Play
 * services and a Cast device, neither of which is here. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
