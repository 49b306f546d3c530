// Stand-in for the Play billing service (a billing service, not rebuilt here): it always answers
// unpaid. A purchase reports an error, billing is never available, and it never records a
// purchase. Only a test's own call (simulatePurchase) reports one to the listener.
package com.lanmevia.shareit.iap;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.VisibleForTesting;

public class BillingService extends Service
{
    public static final int ERROR_BILLING_UNAVAILABLE = 1;

    public interface PurchaseListener
    {
        void onPurchaseSuccess(String productId, TransactionDetails transactionDetails);

        void onPurchaseError(int errorCode, Throwable throwable);

        void onPurchaseUpdated(String productId);
    }

    private final BillingBinder binder = new BillingBinder(this);
    private PurchaseListener listener;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public void setPurchaseListener(PurchaseListener listener)
    {
        this.listener = listener;
    }

    public boolean isAvailable()
    {
        return false;
    }

    /**
     * There is no store to buy from, so the listener hears an error.
     */
    public void purchase(Activity activity)
    {
        if (listener != null)
        {
            listener.onPurchaseError(ERROR_BILLING_UNAVAILABLE, new IllegalStateException("billing is not available"));
        }
    }

    public void retryPurchase(Activity activity)
    {
        purchase(activity);
    }

    public void cancelPurchase()
    {
    }

    /**
     * No purchase flow is ever started, so no result is the billing service's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Nothing was bought, so there is nothing to consume.
     */
    public void consumeProduct(String productId)
    {
    }

    /**
     * Called only by tests: reports a purchase of productId to the listener, as the store would
     * after a purchase, so that the listener's success path runs. The app never calls it, and it
     * records no purchase.
     */
    @VisibleForTesting
    public void simulatePurchase(String productId)
    {
        if (listener != null)
        {
            listener.onPurchaseSuccess(productId, new TransactionDetails());
        }
    }
}
