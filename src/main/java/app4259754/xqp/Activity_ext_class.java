/*
 * Activity subclass with no methods that only carries shared fields: a View, several flags, a
 * string, a progress dialog, and rewarded-ad objects plus a load callback from several ad SDKs.
 */
package app4259754.xqp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.startapp.sdk.adsbase.StartAppAd;

public class Activity_ext_class extends Activity  {

    View v_abrir_secc;
    boolean finalizar=false;
    String cbtn;
    ProgressDialog dialog_cargando;
    StartAppAd mAd_st;
    RewardedVideo mAd_appnext;
    boolean buscador_on = false;
    AdLoadCallback<RewardedAd> ralc;
    RewardedVideoAd mAd_fb;
    boolean rew_completado = false;
    boolean es_root;

}
