package app4259754.xqp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Ajustes comunes de las notificaciones.
 */
public class config {

    /**
     * Crea (una sola vez) y devuelve el canal de los avisos: con sonido cuando sonido es 1 y
     * silencioso cuando es 0. Sólo se llama desde API 26.
     */
    static NotificationChannel crear_channel(Context c, int sonido) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = sonido == 1 ? "avisos_sonido" : "avisos";
        NotificationChannel channel = nm.getNotificationChannel(id);
        if (channel == null) {
            // IMPORTANCE_LOW no suena
            channel = new NotificationChannel(id, c.getString(sonido == 1 ? R.string.canal_avisos_sonido : R.string.canal_avisos),
                    sonido == 1 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * El icono de la app como icono grande de las notificaciones.
     */
    static Bitmap ico_en_notif(Context c) {
        return BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher);
    }

}
