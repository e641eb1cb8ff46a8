package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {

    @Test
    public void frameworkGetsTheOptionsFromTheProviderInTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
                .getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        CastOptions options = ((OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance())
                .getCastOptions(app);

        assertEquals("CC1AD845", options.getReceiverApplicationId());
        String target = options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName();
        assertEquals(ExpandedControlsActivity.class.getName(), target);
        assertEquals(target, options.getCastMediaOptions().getExpandedControllerActivityClassName());
        Intent open = new Intent().setClassName(app, target);
        assertNotNull(app.getPackageManager().resolveActivity(open, 0));
        assertNotNull(Robolectric.buildActivity(ExpandedControlsActivity.class, open).setup().get());
    }
}
