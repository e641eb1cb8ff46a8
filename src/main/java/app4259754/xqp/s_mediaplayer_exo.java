/*
 * Every command arrives through onStartCommand and is chosen by its action. "iniciar" puts the
 * service in the foreground, drops any earlier player and prepares the new stream asynchronously;
 * playback and the "isPlaying" flag start only once the player is prepared. A playback error or a
 * failed setup goes through parar, which releases the player, clears the flag, leaves the
 * foreground and stops the service. onDestroy clears the flag as well, so it reads false whenever
 * the service is gone.
 */
package app4259754.xqp;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that plays the radio stream that AC24RadioBridge sends it in the extra
 * "accion": "iniciar", "pause" or "stop". "isPlaying" in prefs "sh_mp" tells the bridge whether
 * it plays.
 */
public class s_mediaplayer_exo extends Service {

    /**
     * The single current player; null before the first start and after each release.
     */
    MediaPlayer mp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android can pass a null intent; that case, like any unknown action, does nothing.
        String accion = intent == null ? null : intent.getStringExtra("accion");
        if ("iniciar".equals(accion)) {
            iniciar(intent);
        } else if ("pause".equals(accion)) {
            // Pausing while not playing is skipped, but the flag is written as false either way.
            if (mp != null && mp.isPlaying()) mp.pause();
            guardar_playing(false);
        } else if ("stop".equals(accion)) {
            parar();
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    private void iniciar(Intent intent) {
        // The service goes to the foreground at once, as startForegroundService requires.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The silent channel, so the ongoing playback notification makes no sound.
            builder = new Notification.Builder(this, config.crear_channel(this, 0).getId());
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.notif)
                .setContentTitle(intent.getStringExtra("secc_tit"))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media-playback foreground type is given explicitly.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, notification);
        }

        // Releasing first means a second "iniciar" replaces the stream instead of playing two at
        // once.
        liberar();
        Map<String, String> headers = new HashMap<>();
        String ua = intent.getStringExtra("ua");
        // The User-Agent header is sent only when the extra is not blank, and it is trimmed.
        if (ua != null && ua.trim().length() > 0) headers.put("User-Agent", ua.trim());
        try {
            mp = new MediaPlayer();
            mp.setDataSource(this, Uri.parse(intent.getStringExtra("url")), headers);
            mp.setOnPreparedListener(player -> {
                // The flag becomes true only here, once preparation has finished, not when the
                // start is requested.
                player.start();
                guardar_playing(true);
            });
            mp.setOnErrorListener((player, what, extra) -> {
                parar();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            // Covers any failure in setup, for example a missing "url" extra, which makes
            // Uri.parse throw.
            parar();
        }
    }

    private void parar() {
        liberar();
        guardar_playing(false);
        // true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    private void liberar() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * A separate "sh_mp" file; apply writes in the background.
     */
    private void guardar_playing(boolean playing) {
        getSharedPreferences("sh_mp", Context.MODE_PRIVATE).edit()
                .putBoolean("isPlaying", playing)
                .apply();
    }

    @Override
    public void onDestroy() {
        liberar();
        guardar_playing(false);
        super.onDestroy();
    }

}
