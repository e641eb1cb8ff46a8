/*
 * Package-private fields with no logic, one banner view or ad-spot reference per ad SDK, seven in
 * all; each stays null until code elsewhere assigns it.
 */
package app4259754.xqp;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.mbridge.msdk.out.MBBannerView;
import com.startapp.sdk.ads.banner.Banner;
import com.unity3d.services.banners.BannerView;
import com.wortise.ads.banner.BannerAd;

/**
///------------------------------ Anuncios.- ------------------------------///
Se guardan los objetos de los anuncios
 */
public class Anuncios {

    AdView adView;
    Banner startAppBanner;
    MBBannerView mintBanner;
    InneractiveAdSpot dtBanner;
    com.facebook.ads.AdView adView_fb;
    BannerAd wortiseBanner;
    BannerView unityBanner;

}
