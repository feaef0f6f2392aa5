// Stand-in for the MoPub native-ads SDK: told when an ad is placed or removed; never called, since no ads are placed.
package com.mopub.nativeads;

public interface MoPubNativeAdLoadedListener {
    void onAdLoaded(int position);

    void onAdRemoved(int position);
}
