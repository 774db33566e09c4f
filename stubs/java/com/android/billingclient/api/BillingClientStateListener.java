// Stand-in for Play Billing's BillingClientStateListener: the outcome of connecting.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
