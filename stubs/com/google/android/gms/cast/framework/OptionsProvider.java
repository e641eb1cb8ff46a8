/*
 * Stand-in for the Cast framework (com.google.android.gms.cast.framework): it needs Google Play
 * services and a Cast device, neither of which is here. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Named in the manifest's meta-data OPTIONS_PROVIDER_CLASS_NAME; the framework creates it and asks
 * it for the options.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
