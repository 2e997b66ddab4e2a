/*
 * Holds one paywall event: its type, name, trigger, optional subscription offer and optional
 * purchase. The getters derive fields for reporting from these, returning "UNK" when the source is
 * null.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class NativePaywallEventInfo(
    val paywallEventType: PaywallEventType,
    val paywallName: String = "",
    val paywallTrigger: String = "",
    val product: ProductDetails.SubscriptionOfferDetails? = null,
    val errorMessage: String = "",
    val transaction: Purchase? = null

) {
    val currency: String
        get() {
            // Only the first pricing phase is read. A null product or an empty phase list gives
            // "UNK".
            product?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode?.let { return it }
            return "UNK"
        }

    val price: String
        get() {
            product?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice?.let { return it }
            return "UNK"
        }

    val productId: String
        get() {
            // An empty offerId falls through to basePlanId. If both are empty, the result is
            // "UNK".
            product?.offerId?.let { if (it.isNotEmpty()) return it }
            product?.basePlanId?.let { if (it.isNotEmpty()) return it }
            return "UNK"
        }

    val purchaseToken: String
        get() {
            transaction?.purchaseToken?.let { return it }
            return "UNK"
        }

    val transactionId: String
        get() {
            transaction?.orderId?.let { return it }
            return "UNK"
        }


    companion object {
        /**
         * No product or transaction is set, so every derived field returns "UNK".
         */
        fun forRestore() =
            NativePaywallEventInfo(paywallEventType = PaywallEventType.RESTORE)
    }
}
