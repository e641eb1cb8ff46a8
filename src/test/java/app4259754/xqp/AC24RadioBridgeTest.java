/*
 * Robolectric tests of the JavaScript interface that the WebView of section 1 registers as
 * "AC24RadioBridge". The bridge starts s_mediaplayer_exo with a command intent. Robolectric only
 * records started services, so command takes the next recorded intent and calls onStartCommand by
 * hand. The tests check playback, pause and stop in the service and in getState, the stop after a
 * player error, and refusal of other instances, plain-HTTP streams and other pages.
 */
package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AC24RadioBridgeTest {
    private static final String STREAM = "https://radio.example/directo.mp3";

    private Application app;
    private empezar activity;
    private AC24RadioBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BillingClient.reset();
        // ShadowMediaPlayer can prepare only sources given media info; here the stream is one hour
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(STREAM), new HashMap<>()),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        activity = EmpezarTest.start(new Intent(app, empezar.class).putExtra("abrir_idsecc", "1"));
        // The same object the page calls, taken from the WebView's registered interfaces.
        bridge = (AC24RadioBridge) shadowOf(activity.webView).getJavascriptInterface("AC24RadioBridge");
    }

    /**
     * The JSON that the page passes to play: instance id, station name and stream URL.
     */
    private static String payload(String instance, String stream) throws Exception {
        return new JSONObject().put("instance_id", instance).put("station_name", "Radio Uno")
                .put("stream_url", stream).toString();
    }

    /**
     * Hands the service the command that the bridge started, as Android does.
     */
    private Intent command(s_mediaplayer_exo service) {
        // Consumes one started intent per call, so each call handles the next command in order.
        Intent intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
        // Runs pending player callbacks, such as the prepared listener that starts playback.
        ShadowLooper.idleMainLooper();
        return intent;
    }

    @Test
    public void pagePlaysPausesAndStopsTheStream() throws Exception {
        // The payload carries the instance id in upper case, and playback is still expected to
        // start.
        bridge.play(payload("R4D10A01", STREAM));
        ShadowLooper.idleMainLooper();
        // peek leaves the intent in place for command to take.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(s_mediaplayer_exo.class.getName(), start.getComponent().getClassName());
        // Only create runs here; the start command itself is delivered through command.
        s_mediaplayer_exo service = Robolectric.buildService(s_mediaplayer_exo.class, start).create().get();
        assertEquals("iniciar", command(service).getStringExtra("accion"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio Uno", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // True only after the prepared listener has run.
        assertTrue(service.mp.isPlaying());
        JSONObject state = new JSONObject(bridge.getState());
        assertTrue(state.getBoolean("active"));
        assertTrue(state.getBoolean("playing"));
        assertEquals(STREAM, state.getString("stream_url"));

        bridge.pause();
        ShadowLooper.idleMainLooper();
        assertEquals("pause", command(service).getStringExtra("accion"));
        assertFalse(service.mp.isPlaying());
        assertFalse(new JSONObject(bridge.getState()).getBoolean("playing"));

        bridge.stop();
        ShadowLooper.idleMainLooper();
        assertEquals("stop", command(service).getStringExtra("accion"));
        // stop released the player and stopped the service and its foreground state.
        assertNull(service.mp);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new JSONObject(bridge.getState()).getBoolean("active"));
    }

    @Test
    public void playbackErrorStopsTheService() throws Exception {
        bridge.play(payload("r4d10a01", STREAM));
        ShadowLooper.idleMainLooper();
        // Built without an intent; command takes the intent that play started.
        s_mediaplayer_exo service = Robolectric.buildService(s_mediaplayer_exo.class).create().get();
        command(service);
        // The error goes through parar, which clears the playing flag the bridge reports.
        shadowOf(service.mp).invokeErrorListener(1, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(new JSONObject(bridge.getState()).getBoolean("playing"));
    }

    @Test
    public void bridgeRefusesOtherInstancesPlainStreamsAndOtherPages() throws Exception {
        bridge.play(payload("zzzz0000", STREAM));
        bridge.play(payload("r4d10a01", "http://radio.example/directo.mp3"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // Once a page from another host starts loading, the bridge refuses play and reports an
        // empty state.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://otra.example/", null);
        bridge.play(payload("r4d10a01", STREAM));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("{}", bridge.getState());
    }
}
