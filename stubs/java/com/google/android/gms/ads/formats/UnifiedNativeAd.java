// Stand-in for Google Mobile Ads' UnifiedNativeAd: the assets of a native ad. No ad ever fills
// here, so none is ever made.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {
    /** Releases the ad (destroy). */
    public abstract void a();

    /** getHeadline. */
    public abstract String e();

    /** getCallToAction. */
    public abstract String d();

    /** getAdvertiser. */
    public abstract String b();

    public abstract Double getStarRating();

    public abstract VideoController getVideoController();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
