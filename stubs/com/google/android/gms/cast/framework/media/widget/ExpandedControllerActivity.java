/*
 * Stand-in for the Cast framework (com.google.android.gms.cast.framework): it needs Google Play
 * services and a Cast device, neither of which is here. Only the members the app calls.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;

/**
 * The framework's full-screen controller of the cast media; with no device it shows nothing.
 */
public class ExpandedControllerActivity extends Activity {
}
