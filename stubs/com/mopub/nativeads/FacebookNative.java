// Stand-in for the MoPub native-ads SDK: the Facebook native ad network switch; there are no ads to play video in.
package com.mopub.nativeads;

public final class FacebookNative {

    private FacebookNative() {
    }

    public static void setVideoEnabled(boolean enabled) {
    }
}
