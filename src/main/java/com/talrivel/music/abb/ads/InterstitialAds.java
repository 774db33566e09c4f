/*
 * Both methods only ask for an ad load on an ad object held by MainActivity; if that field is
 * null, they do nothing.
 */
package com.talrivel.music.abb.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talrivel.music.player.MainActivity;

/**
 * Shows the interstitials MainActivity sets up in onAdsInitialized; each one shows itself once
 * it has loaded.
 */
public class InterstitialAds {
    public static void show(MainActivity activity) {
        load(activity.interstitialAd);
    }

    public static void showAlternate(MainActivity activity) {
        // Uses MainActivity's field named bannerAd, whose type is InterstitialAd.
        load(activity.bannerAd);
    }

    private static void load(InterstitialAd ad) {
        if (ad != null) {
            ad.loadAd(new AdRequest.Builder().build());
        }
    }
}
