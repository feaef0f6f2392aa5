// Stand-in for the MoPub native-ads SDK: marks the ad renderers that can be registered.
package com.mopub.nativeads;

/**
 * Has no methods; the SDK's interface creates and renders ad views.
 */
public interface MoPubAdRenderer {
}
