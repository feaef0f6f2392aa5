// Stand-in for the MoPub native-ads SDK: a video native ad renderer; no ad is ever rendered.
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
    }
}
