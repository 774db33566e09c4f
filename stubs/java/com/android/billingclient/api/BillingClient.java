// Stand-in for Play Billing's BillingClient: there is no store here. Connecting succeeds, the
// account owns nothing and no product can be bought (a purchase ends in ITEM_UNAVAILABLE): it
// answers unpaid. Only a test's own call (addTestPurchase) gives the account a product.
// Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    /** Products the account owns, by product type. Empty unless a test adds one. */
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while Play Billing's builder keeps it to bind the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connectedClients.add(this);
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connectedClients.remove(this);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = owned.get(skuType);
        return new Purchase.PurchasesResult(BillingResponse.OK,
                purchases == null ? Collections.emptyList() : new ArrayList<>(purchases));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null));
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    /**
     * Test-only: the account buys this product, as a completed purchase would; every connected
     * client's listener hears of it.
     */
    public static void addTestPurchase(String skuType, String sku) {
        Purchase purchase = new Purchase(sku);
        List<Purchase> purchases = owned.get(skuType);
        if (purchases == null) {
            purchases = new ArrayList<>();
            owned.put(skuType, purchases);
        }
        purchases.add(purchase);
        for (BillingClient client : new ArrayList<>(connectedClients)) {
            client.handler.post(() -> client.listener.onPurchasesUpdated(BillingResponse.OK,
                    Collections.singletonList(purchase)));
        }
    }

    /** Test-only: the account owns nothing again. */
    public static void clearTestPurchases() {
        owned.clear();
    }

    public interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Here build accepts a null listener, while Play Billing's builder throws
         * IllegalArgumentException when no purchases listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
