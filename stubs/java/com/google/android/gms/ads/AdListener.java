// Stand-in for Google Mobile Ads' AdListener: the ad callbacks the app overrides (no ad ever
// fills here, so only onAdFailedToLoad is ever called).
package com.google.android.gms.ads;

/**
 * Lacks the library's onAdOpened and onAdClosed callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
