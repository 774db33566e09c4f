// Stand-in for the consent SDK's ConsentInformation: there is no consent server, so an update
// answers the status kept here, a known one (NON_PERSONALIZED, never UNKNOWN), on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private final ConsentStatus consentStatus = ConsentStatus.NON_PERSONALIZED;

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether the user may be in the EEA, where consent is asked. */
    public boolean isRequestLocationInEeaOrUnknown() {
        // Always true here, wherever the device is; the consent SDK answers from the result of its
        // last info update.
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(consentStatus));
    }

    ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
