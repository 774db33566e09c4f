// Stand-in for Play Billing's Purchase: one product the account owns.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;

    /**
     * Play Billing's Purchase is built from purchase JSON and a signature, not an id.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    /** The product id (getSku). */
    public String e() {
        return sku;
    }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
