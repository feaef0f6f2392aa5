/*
 * Loads the banner and the interstitials and decides when an interstitial shows. The banner is
 * moved into the bannerLayoutBottom container when the activity has one, and is loaded either way.
 * An interstitial is either shown by a single delayed check or left loaded for the caller to show
 * on back. The two interstitial methods do the same thing for two ad libraries.
 */
package feed.reader.app.utils;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.djchokamusic.app.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.AppSettings;

/**
 * Loads the banner and interstitial ads that the screens show.
 */
public class AdUtils {

    /**
     * Thirty seconds pass from the load request to the one check; an ad that is not ready by then
     * is not shown by these methods.
     */
    private static final long INTERSTITIAL_DELAY_MILLIS = 30000;

    /**
     * Puts the banner at the bottom of the activity (bannerLayoutBottom) and loads it.
     */
    public static void loadBanner(Activity activity, AdView adView) {
        adView.setAdUnitId(AppSettings.getBannerAdUnitId());
        RelativeLayout bannerLayout = activity.findViewById(R.id.bannerLayoutBottom);
        if (bannerLayout != null) {
            // Emptying the container first lets a repeated call add the same banner again without
            // stacking a second view.
            bannerLayout.removeAllViews();
            bannerLayout.addView(adView);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the interstitial. Unless it is kept for the back key, it shows once loaded, after a
     * delay on the handler.
     */
    public static void loadInterstitial(Activity activity, final InterstitialAd interstitialAd, Handler handler,
                                        boolean showOnBack) {
        interstitialAd.setAdUnitId(AppSettings.getInterstitialAdUnitId());
        interstitialAd.loadAd(new AdRequest.Builder().build());
        if (!showOnBack) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }, INTERSTITIAL_DELAY_MILLIS);
        }
    }

    public static void loadFacebookInterstitial(Activity activity, final com.facebook.ads.InterstitialAd interstitialAd,
                                                Handler handler, boolean showOnBack) {
        interstitialAd.loadAd();
        if (!showOnBack) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    }
                }
            }, INTERSTITIAL_DELAY_MILLIS);
        }
    }
}
