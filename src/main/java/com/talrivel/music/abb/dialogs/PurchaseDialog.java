/*
 * Builds the product list dialog once, in the constructor, so show() only displays it and can be
 * called again. A tap on row which buys PremiumManager.PRODUCTS[which] with the given activity.
 * Cancel has no listener and only closes the dialog.
 */
package com.talrivel.music.abb.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.talrivel.music.abb.R;
import com.talrivel.music.abb.billing.PremiumManager;

/**
 * Offers the premium products; choosing one starts its purchase through PremiumManager, whose
 * purchase listener hears of a completed purchase.
 */
public class PurchaseDialog {

    private final AlertDialog dialog;

    public PurchaseDialog(Activity activity) {
        // R.array.p_products names PremiumManager.PRODUCTS in the same order.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.p_choose)
                .setItems(R.array.p_products, (d, which) ->
                        PremiumManager.getInstance().purchase(activity, PremiumManager.PRODUCTS[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
