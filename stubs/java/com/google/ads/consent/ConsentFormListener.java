// Stand-in for the consent SDK's ConsentFormListener: the consent form's callbacks.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded (onConsentFormLoaded). */
    public void a() {
    }

    /** The form is showing (onConsentFormOpened). */
    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
