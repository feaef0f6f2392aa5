// Stand-in for the MoPub native-ads SDK: places no ads, so every position is an item and positions map one to one.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStreamAdPlacer {

    public MoPubStreamAdPlacer(Activity activity) {
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
    }

    /**
     * The listener is dropped, so it is never called; the SDK calls it as ads come and go.
     */
    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void setItemCount(int originalCount) {
    }

    public void placeAdsInRange(int startPosition, int endPosition) {
    }

    public boolean isAd(int position) {
        return false;
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    public int getAdjustedCount(int originalCount) {
        return originalCount;
    }

    /**
     * Returns null: there is no ad at any position.
     */
    public View getAdView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void destroy() {
    }
}
