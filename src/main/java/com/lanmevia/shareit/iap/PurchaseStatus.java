/*
 * Enumerates four purchase outcomes: success, cancellation, refund and expired subscription.
 */
package com.lanmevia.shareit.iap;

public enum PurchaseStatus {

    PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired

}
