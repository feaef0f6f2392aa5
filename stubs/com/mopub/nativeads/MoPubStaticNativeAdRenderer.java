// Stand-in for the MoPub native-ads SDK: a static native ad renderer; no ad is ever rendered.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
    }
}
