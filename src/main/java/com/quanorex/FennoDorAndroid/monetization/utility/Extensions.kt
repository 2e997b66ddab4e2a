/*
 * Extension helpers that read Play Billing product details and results, classifying offer periods,
 * free trials and error codes, and map a placement check action to a remote placement.
 */
package com.quanorex.FennoDorAndroid.monetization.utility

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.quanorex.FennoDorAndroid.monetization.RemotePlacement
import com.quanorex.FennoDorAndroid.monetization.dialog.OfferPeriod
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction

internal val ProductDetails.SubscriptionOfferDetails.offerPeriod: OfferPeriod
    get() {
        // Only the last pricing phase, the recurring one after any trial or intro phase, decides
        // the period, and last() throws if the list is empty. Periods such as "P1M" map to UNKNOWN.
        return when (this.pricingPhases.pricingPhaseList.last().billingPeriod) {
            "P1W" -> OfferPeriod.WEEK
            "P1Y" -> OfferPeriod.YEAR
            else -> OfferPeriod.UNKNOWN
        }
    }

/**
 * True for these seven failure codes; OK, USER_CANCELED, ITEM_ALREADY_OWNED and any other code
 * give false.
 */
internal fun BillingResult.hasError(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.ERROR ||
            responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR ||
            responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ||
            responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
}

/**
 * Needs at least two phases with the first priced at 0 micros. A lone free phase, or an empty
 * list, gives false because size is checked before first().
 */
internal fun ProductDetails.SubscriptionOfferDetails.isFreeTrial(): Boolean {
    val pricingPhaseList = this.pricingPhases.pricingPhaseList

    return pricingPhaseList.size > 1 &&
            pricingPhaseList.first().priceAmountMicros == 0L
}

/**
 * Passes the dynamic parameter's value only when shouldCheckDynamicParam() is true and
 * dynamicParameter is non-null; otherwise the third argument is -1.
 */
fun PlacementCheckAction.toRemotePlacement(enabled: Boolean = true) =
    RemotePlacement(
        valueName,
        enabled,
        if (shouldCheckDynamicParam()) dynamicParameter?.value ?: -1 else -1
    )
