// Stand-in for Google Mobile Ads: a full-screen ad that never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Never throws, unlike the SDK, which needs the unit id set first.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Always false: no ads are served.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
