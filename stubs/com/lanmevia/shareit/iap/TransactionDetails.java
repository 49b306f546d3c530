// Stand-in for the billing library's purchase record, handed to
// BillingService.PurchaseListener.onPurchaseSuccess (a billing service, not rebuilt here):
// MainActivity reads none of its details.
package com.lanmevia.shareit.iap;

public class TransactionDetails
{
}
