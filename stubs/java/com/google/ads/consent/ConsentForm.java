// Stand-in for the consent SDK's consent form: there is no form page, so loading reports it
// loaded, and showing it opens and closes it at once, keeping the known status and no ad-free
// choice. Callbacks come on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        if (listener != null) {
            handler.post(listener::onConsentFormLoaded);
        }
    }

    public void show() {
        if (listener != null) {
            final ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
            handler.post(() -> {
                listener.onConsentFormOpened();
                listener.onConsentFormClosed(status, false);
            });
        }
    }

    public static final class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The privacy URL is dropped here, while the consent SDK keeps it for the form.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * These options change nothing in this stub, while the consent SDK uses them to choose
         * which choices the form offers.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
