/*
 * Supplies the Cast framework's configuration: a fixed receiver application id plus media options
 * whose notification and expanded controller both target ExpandedControlsActivity, with the
 * launcher icon as the notification's small icon.
 */
package app4259754.xqp;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Construct Cast options with notification and expanded controller options
     */
    @Override
    public CastOptions getCastOptions(Context context) {

        // Built first because the media options below embed this notification configuration.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .setSmallIconDrawableResId(R.drawable.ic_launcher)
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null registers no session providers beyond the framework's own Cast session.
        return null;
    }
}
