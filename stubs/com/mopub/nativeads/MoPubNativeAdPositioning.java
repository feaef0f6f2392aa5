// Stand-in for the MoPub native-ads SDK: where ads would go in a stream; no ads are placed.
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {

    private MoPubNativeAdPositioning() {
    }

    public static class MoPubServerPositioning {
        public MoPubServerPositioning() {
        }
    }
}
