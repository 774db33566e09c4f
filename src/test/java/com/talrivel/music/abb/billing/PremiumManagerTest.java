/*
 * Robolectric tests for PremiumManager's startup and purchase flow. setUp initialises it with a
 * fresh activity and records every ads-init flag and every purchase in lists. Each test runs the
 * main looper before checking those lists and isPremium, and test purchases added through
 * BillingClient are what turn premium on.
 */
package com.talrivel.music.abb.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.talrivel.music.abb.dialogs.PurchaseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    private Activity activity;
    private final List<Boolean> adsInitialized = new ArrayList<>();
    private final List<String> purchased = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Listeners are set after init so they catch what load reports; each test calls load
        // itself.
        PremiumManager.init(activity);
        PremiumManager.setAdsInitListener(adsInitialized::add);
        PremiumManager.setPurchaseListener(purchase -> purchased.add(purchase.e()));
    }

    @After
    public void tearDown() {
        PremiumManager.setAdsInitListener(null);
        PremiumManager.setPurchaseListener(null);
        BillingClient.clearTestPurchases();
        // Other tests share the manager: leave it unpaid.
        PremiumManager.init(activity);
    }

    @Test
    public void answersUnpaidUntilATestPurchase() {
        PremiumManager.load();
        // Runs queued main-thread work so load's results reach the listeners before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Without a purchase, the ads-init listener gets exactly one true.
        assertEquals(Collections.singletonList(true), adsInitialized);
        assertFalse(PremiumManager.getInstance().isPremium());

        // A purchase attempt from the dialog completes nothing.
        new PurchaseDialog(activity).show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicks the dialog's second item, then runs the looper so any resulting callback would
        // have arrived.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchased.isEmpty());
        assertFalse(PremiumManager.getInstance().isPremium());

        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "monthly_premium");
        // The test purchase alone is reported once to the purchase listener and turns premium on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("monthly_premium"), purchased);
        assertTrue(PremiumManager.getInstance().isPremium());
    }

    @Test
    public void ownedProductTurnsTheAdsOff() {
        // Added before load, so it is already owned when load runs: ads init gets a single false.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "one_time_premium");
        PremiumManager.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(false), adsInitialized);
        assertTrue(PremiumManager.getInstance().isPremium());
    }
}
