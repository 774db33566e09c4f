/*
 * Keeps one billing client and the premium flag in a lazily made singleton. The listeners are held
 * statically so screens can come and go. init must run before load; load connects, and the setup
 * callback fills premium from the owned products before the ads listener is told whether to start
 * ads. Later purchases set premium directly and reach the purchase listener.
 */
package com.talrivel.music.abb.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Arrays;
import java.util.List;

/**
 * Premium state over Play Billing. Owning one of the premium products turns the ads off: load()
 * reads the owned products and tells the ads listener onAdsInitialized(!premium). A completed
 * purchase of a premium product reaches the purchase listener. Listeners are called on the main
 * thread (billing's callbacks come there).
 */
public class PremiumManager implements BillingClientStateListener, PurchasesUpdatedListener {

    public interface AdsInitListener {
        void onAdsInitialized(boolean initialized);
    }

    public interface PurchaseListener {
        void onPurchaseCompleted(Purchase purchase);
    }

    /** The premium products, in the order the purchase dialog offers them. */
    public static final String[] PRODUCTS = {"weekly_premium", "monthly_premium", "one_time_premium"};
    /**
     * Matched to PRODUCTS by index, so the two arrays must keep the same length and order: the
     * weekly and monthly products are SUBS and the one-time product is INAPP.
     */
    private static final String[] PRODUCT_TYPES = {BillingClient.SkuType.SUBS, BillingClient.SkuType.SUBS,
            BillingClient.SkuType.INAPP};

    private static PremiumManager instance;
    private static AdsInitListener adsInitListener;
    private static PurchaseListener purchaseListener;

    private BillingClient billingClient;
    /**
     * Set by load and cleared by init; it only says a connection was asked for, not that setup
     * finished.
     */
    private boolean loaded;
    private boolean connected;
    /**
     * False until readPurchases or a purchase update sets it.
     */
    private boolean premium;
    /**
     * Only stored here; callers set and read it.
     */
    private boolean adsInitialized;

    public static PremiumManager getInstance() {
        if (instance == null) {
            instance = new PremiumManager();
        }
        return instance;
    }

    /**
     * A new billing connection for this activity, so that its load() reads the owned products
     * again (the activity restarts after a purchase to rebuild the screen). Until then nothing
     * counts as owned.
     */
    public static void init(Activity activity) {
        PremiumManager manager = getInstance();
        // Ending the previous client before replacing it keeps a single connection open.
        if (manager.billingClient != null) {
            manager.billingClient.endConnection();
        }
        manager.billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(manager).build();
        manager.loaded = false;
        manager.connected = false;
        manager.premium = false;
    }

    public static boolean isLoaded() {
        return getInstance().loaded;
    }

    /** Connects to billing; onBillingSetupFinished reads the owned products and tells the ads listener. */
    public static void load() {
        PremiumManager manager = getInstance();
        manager.loaded = true;
        // Throws NullPointerException if init has not run, since billingClient is still null.
        // loaded is set before the connection result is known.
        manager.billingClient.startConnection(manager);
    }

    /** Reads the owned products again, e.g. bought while the app was away. */
    public static void refresh() {
        PremiumManager manager = getInstance();
        // With no live connection this does nothing, and premium keeps its last value.
        if (manager.connected) {
            manager.readPurchases();
        }
    }

    public static void setAdsInitListener(AdsInitListener listener) {
        adsInitListener = listener;
    }

    /** Clears the ads listener if it is still this one, not one that a newer screen has set since. */
    public static void clearAdsInitListener(AdsInitListener listener) {
        if (adsInitListener == listener) {
            adsInitListener = null;
        }
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    /**
     * Same identity check as clearAdsInitListener, here for the purchase listener.
     */
    public static void unregister(PurchaseListener listener) {
        if (purchaseListener == listener) {
            purchaseListener = null;
        }
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isAdsInitialized() {
        return adsInitialized;
    }

    public void setAdsInitialized(boolean adsInitialized) {
        this.adsInitialized = adsInitialized;
    }

    /** Starts the store's purchase flow for one of PRODUCTS; the outcome comes to onPurchasesUpdated. */
    public void purchase(Activity activity, String sku) {
        // Example: "monthly_premium" is index 1, so SUBS. A sku outside PRODUCTS gives index -1,
        // and the array read throws ArrayIndexOutOfBoundsException.
        String type = PRODUCT_TYPES[Arrays.asList(PRODUCTS).indexOf(sku)];
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Without billing nothing is owned, so the ads run.
        if (responseCode == BillingClient.BillingResponse.OK) {
            connected = true;
            readPurchases();
        }
        // Runs after a failed setup too, so a registered listener hears back on every setup
        // finish. After a failure premium is still false from init, so the listener gets true.
        if (adsInitListener != null) {
            adsInitListener.onAdsInitialized(!premium);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only stops refresh from querying; premium and loaded keep their values, and no reconnect
        // is started here.
        connected = false;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancelled or failed purchase, or an OK reply without a list, changes nothing.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Purchases of products outside PRODUCTS are ignored. This path only ever sets premium
            // to true.
            if (isPremiumProduct(purchase)) {
                premium = true;
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseCompleted(purchase);
                }
            }
        }
    }

    private void readPurchases() {
        boolean owned = false;
        // Checks subscriptions and one-time products. A type whose query does not return OK adds
        // nothing, so premium ends false if both queries fail.
        for (String type : new String[]{BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
            if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                for (Purchase purchase : result.getPurchasesList()) {
                    owned |= isPremiumProduct(purchase);
                }
            }
        }
        // Assigned rather than ORed, so premium turns off again on the next read once no premium
        // product is owned.
        premium = owned;
    }

    private static boolean isPremiumProduct(Purchase purchase) {
        // True when the value purchase.e() returns is one of PRODUCTS.
        return Arrays.asList(PRODUCTS).contains(purchase.e());
    }
}
