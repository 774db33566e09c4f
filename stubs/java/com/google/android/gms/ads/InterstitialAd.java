// Stand-in for Google Mobile Ads' InterstitialAd: no ad ever fills, so a load reports
// ERROR_CODE_NO_FILL to the listener on the main thread and there is never anything to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        // Settable twice here; the library throws IllegalStateException when the ad unit is set a
        // second time.
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /** Shows the loaded ad: none is ever loaded, so nothing shows. */
    public void show() {
    }
}
