package app4259754.xqp;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The Cast expanded controller, also opened from the cast notification.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
