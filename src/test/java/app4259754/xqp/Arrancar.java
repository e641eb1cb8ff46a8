/*
 * Finds the launcher activity the way the system does, by querying the package manager for MAIN
 * with LAUNCHER in this package, and starts it through create, start and resume with Robolectric.
 * After the main looper runs, it prints the window title and then, depth first, the text of each
 * visible TextView; hidden views and everything under them are skipped.
 */
package app4259754.xqp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: `mvn -q test -Dtest=Arrancar` starts the launcher activity that the
 * manifest names, as Android does, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arrancar {

    @Test
    public void arrancar() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> clase =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The intent is aimed at the resolved class, as the system's launch would be.
        Activity activity = Robolectric.buildActivity(clase, launcher.setClassName(
                info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle());
        mostrar(activity.getWindow().getDecorView());
    }

    private static void mostrar(View view) {
        // A view that is not visible ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        // Children are visited in layout order, so the output follows the screen's structure.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) mostrar(((ViewGroup) view).getChildAt(i));
    }
}
