// Stand-in for the MoPub native-ads SDK: a Facebook native ad renderer; no ad is ever rendered.
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {

    public FacebookAdRenderer(ViewBinder binder) {
    }
}
