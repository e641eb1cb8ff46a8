package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;


import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmpezarTest {

    @Before
    public void setUp() {
        BillingClient.reset();
    }

    /**
     * Starts the launcher as Android does, on a wall clock of today rather than Robolectric's 1970.
     */
    static empezar start(Intent intent) {
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L);
        empezar activity = Robolectric.buildActivity(empezar.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void listsSectionsArmsReminderAndOpensTheNotifiedSection() {
        Context context = RuntimeEnvironment.getApplication();
        empezar activity = start(new Intent(context, empezar.class).putExtra("abrir_idsecc", "1"));

        LinearLayout secciones = activity.findViewById(R.id.secciones);
        assertEquals(2, secciones.getChildCount());
        assertEquals("Radio", ((Button) secciones.getChildAt(0)).getText().toString());
        assertEquals("Zona premium", ((Button) secciones.getChildAt(1)).getText().toString());

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long visit = context.getSharedPreferences("sh", Context.MODE_PRIVATE).getLong("fultacceso", 0L);
        assertEquals(visit + 3L * 24 * 60 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        assertEquals("https://html.builder.example/ac24_plugins/render.php?instance_id=r4d10a01",
                shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AC24RadioBridge"));
        assertNotNull(activity.recordatorios);
    }

    @Test
    public void paidSectionStaysClosedWithoutAccess() {
        empezar activity = start(null);
        LinearLayout secciones = activity.findViewById(R.id.secciones);
        secciones.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        // The store holds no such product, so the check ends in the billing error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error en la compra"));
    }
}
