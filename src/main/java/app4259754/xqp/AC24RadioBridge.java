/*
 * Gives a plugin page loaded in a WebView a JavaScript object named "AC24RadioBridge" that starts,
 * pauses and stops a radio stream through the s_mediaplayer_exo service and reports playback
 * state. attach builds the bridge only for a URL that AC24PluginReminders.instance accepts, and
 * saves that URL's scheme, authority, path and instance_id. Each URL passed to onPageStarted
 * re-enables or disables the bridge by comparing it with those saved parts, and destroy turns it
 * off. Bridge methods run on a WebView background thread, so service work is posted to the UI
 * thread. State shared with the page lives in the "sh_mp" preferences.
 */
package app4259754.xqp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

public final class AC24RadioBridge {
    private static final String PREFS = "sh_mp";
    private static final String KEY_INSTANCE_ID = "radio_plugin_instance_id";
    private static final String KEY_STATION_NAME = "radio_plugin_station_name";
    private static final String KEY_STREAM_URL = "radio_plugin_stream_url";
    private static final String KEY_IMAGE_URL = "radio_plugin_image_url";
    private static final String KEY_ACTIVE = "radio_plugin_active";
    private static final String KEY_ERROR = "radio_plugin_error";
    /**
     * Scheme, authority and instance id are stored lowercased, while the path is compared
     * case-sensitively.
     */
    private final Activity activity;
    private final int sectionId;
    private final String expectedScheme;
    private final String expectedAuthority;
    private final String expectedPath;
    private final String expectedInstanceId;

    /**
     * Written by onPageStarted and destroy and read by the bridge methods on another thread, hence
     * volatile.
     */
    private volatile boolean enabled;

    private AC24RadioBridge(
            Activity activity,
            Uri trustedRenderUrl,
            int sectionId
    ) {
        this.activity = activity;
        this.sectionId = sectionId;
        this.expectedScheme = lower(trustedRenderUrl.getScheme());
        this.expectedAuthority = lower(trustedRenderUrl.getAuthority());
        this.expectedPath = trustedRenderUrl.getPath();
        this.expectedInstanceId = lower(
                trustedRenderUrl.getQueryParameter("instance_id")
        );
        // Starts enabled because attach builds the bridge only for a URL that has just passed
        // validation.
        this.enabled = true;
    }

    /**
     * WebView JavaScript interfaces are native bridges. They must remain disabled
     * unless the currently loaded instance-bound top-level URL is exactly trusted.
     */
    public static AC24RadioBridge attach(
            Activity activity,
            WebView webView,
            String trustedRenderUrl,
            int sectionId
    ) {
        Uri trustedUri = parseTrustedRenderUrl(trustedRenderUrl);
        if (trustedUri == null) return null;

        AC24RadioBridge bridge = new AC24RadioBridge(activity, trustedUri, sectionId);
        webView.addJavascriptInterface(bridge, "AC24RadioBridge");
        return bridge;
    }

    /**
     * Any difference in scheme, authority, path or instance_id disables the bridge until a
     * matching URL starts again. Scheme, authority and instance_id are lowercased before
     * comparing.
     */
    void onPageStarted(String url) {
        Uri uri = parseUri(url);
        enabled = uri != null
                && expectedScheme.equals(lower(uri.getScheme()))
                && expectedAuthority.equals(lower(uri.getAuthority()))
                && expectedPath.equals(uri.getPath())
                && expectedInstanceId.equals(lower(uri.getQueryParameter("instance_id")));
    }

    void destroy() {
        enabled = false;
    }

    /**
     * Checks that the service is declared, that FOREGROUND_SERVICE is held on API 28 and later,
     * and that on API 34 and later media-playback permission is held and the media-playback type
     * is declared. play uses the result to record an error instead of starting the service.
     */
    private boolean canStartRadioService() {
        PackageManager pm = activity.getPackageManager();
        ComponentName service = new ComponentName(activity, s_mediaplayer_exo.class);
        try {
            pm.getServiceInfo(service, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && pm.checkPermission(
                Manifest.permission.FOREGROUND_SERVICE,
                activity.getPackageName()
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (pm.checkPermission(
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
                    activity.getPackageName()
            ) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            try {
                ServiceInfo info = pm.getServiceInfo(service, PackageManager.GET_META_DATA);
                int type = info.getForegroundServiceType();
                return (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) != 0;
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    @JavascriptInterface
    public void play(String payloadJson) {
        // Calls made while disabled are ignored without any reply to the page.
        if (!enabled) return;

        try {
            JSONObject payload = new JSONObject(payloadJson);
            // Text is trimmed and capped; for example, a 200-character station name keeps its
            // first 150 characters.
            String instanceId = lower(cleanText(payload.optString("instance_id", ""), 100));
            String station = cleanText(payload.optString("station_name", "Radio"), 150);
            String stream = cleanHttpsUrl(payload.optString("stream_url", ""), 2048, true);
            String image = cleanHttpsUrl(payload.optString("image_url", ""), 2048, false);

            // The payload must name the bound instance, compared case-insensitively, and carry a
            // non-empty https stream URL.
            if (!expectedInstanceId.equals(instanceId) || stream.length() == 0) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error flags let getState report the failure to the page.
                    if (!canStartRadioService()) {
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putBoolean(KEY_ACTIVE, false)
                                .putBoolean(KEY_ERROR, true)
                                .apply();
                        return;
                    }

                    // The requested stream is recorded before the service starts, so getState
                    // reflects it at once. If starting fails, the catch below resets the flags.
                    SharedPreferences.Editor editor =
                            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                    editor.putString(KEY_INSTANCE_ID, instanceId);
                    editor.putString(KEY_STATION_NAME, station);
                    editor.putString(KEY_STREAM_URL, stream);
                    editor.putString(KEY_IMAGE_URL, image);
                    editor.putBoolean(KEY_ACTIVE, true);
                    editor.putBoolean(KEY_ERROR, false);
                    editor.apply();

                    Intent intent = createServiceIntent("iniciar");
                    intent.putExtra("url", stream);
                    intent.putExtra("ua", "");
                    intent.putExtra("secc_tit", station);
                    intent.putExtra("radio_mostrar", 0);
                    intent.putExtra("esStream", true);
                    intent.putExtra("plugin_instance_id", instanceId);
                    intent.putExtra("plugin_image_url", image);

                    try {
                        // On O and later, startForegroundService allows the start from the
                        // background. The service is then required by the platform to call
                        // startForeground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                    } catch (Exception e) {
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putBoolean(KEY_ACTIVE, false)
                                .putBoolean(KEY_ERROR, true)
                                .apply();
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void pause() {
        if (!enabled) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Errors from starting the service, such as a refused background start, are
                // swallowed.
                try { activity.startService(createServiceIntent("pause")); }
                catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        if (!enabled) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // active is cleared before the stop command, so getState reports stopped straight
                // away.
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_ACTIVE, false)
                        .apply();
                try {
                    activity.startService(createServiceIntent("stop"));
                } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public String getState() {
        JSONObject state = new JSONObject();
        // A disabled bridge returns "{}", so a page that does not match gets no state.
        if (!enabled) return state.toString();

        SharedPreferences prefs =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            state.put("instance_id", prefs.getString(KEY_INSTANCE_ID, ""));
            state.put("stream_url", prefs.getString(KEY_STREAM_URL, ""));
            boolean active = prefs.getBoolean(KEY_ACTIVE, false);
            state.put("active", active);
            // "playing" needs both the bridge's active flag and the "isPlaying" key from the same
            // preferences.
            state.put("playing", active && prefs.getBoolean("isPlaying", false));
            state.put("error", prefs.getBoolean(KEY_ERROR, false));
        } catch (Exception ignored) {}
        return state.toString();
    }

    /**
     * Every command carries its action in "accion" and the section id in "idsecc".
     */
    private Intent createServiceIntent(String action) {
        Intent intent =
                new Intent(activity, s_mediaplayer_exo.class);
        intent.putExtra("accion", action);
        intent.putExtra("idsecc", sectionId);
        return intent;
    }

    /**
     * A cheap substring check comes first, then full validation by AC24PluginReminders.instance;
     * the URL must pass both.
     */
    private static Uri parseTrustedRenderUrl(String url) {
        // Only the plugin render endpoint on the builder host, with one instance id.
        if (url == null || url.indexOf("/ac24_plugins/render.php?instance_id=") < 0) {
            return null;
        }
        if (AC24PluginReminders.instance(url).length() == 0) {
            return null;
        }
        return parseUri(url);
    }

    private static Uri parseUri(String url) {
        try { return url == null ? null : Uri.parse(url); }
        catch (Exception ignored) { return null; }
    }

    private static String cleanText(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    private static String cleanHttpsUrl(
            String value,
            int maxLength,
            boolean required
    ) {
        String clean = cleanText(value, maxLength);
        if (clean.length() == 0) return required ? "" : clean;

        Uri uri = parseUri(clean);
        return uri != null
                && "https".equals(lower(uri.getScheme()))
                && uri.getHost() != null
                ? clean
                : "";
    }

    /**
     * Locale.US keeps lowercasing stable on devices whose locale has special rules, such as
     * Turkish dotless i.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
