/*
 * Binder handed to bound clients so they can reach the BillingService instance it was built with.
 */
package com.lanmevia.shareit.iap;

import android.os.Binder;

public class BillingBinder extends Binder {

    private BillingService billingService;

    public BillingBinder(BillingService billingService) {
        this.billingService = billingService;
    }

    public BillingService getBillingService() {
        return billingService;
    }

}
