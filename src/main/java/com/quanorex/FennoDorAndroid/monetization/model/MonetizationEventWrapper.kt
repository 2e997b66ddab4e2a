/*
 * Converts a monetization event from either the Superwall SDK or a native paywall source into an
 * analytics event name, an optional Bundle of string parameters and a flag. The companion
 * factories each set exactly one field. buildAnalyticsEvent checks hasSuperwallEvent before
 * hasNativeMonetizationEvent, so a wrapper built with both fields set reports only the Superwall
 * event. Both branches map matching event kinds to the same "ce_" names and "cp_" keys, so
 * downstream analytics sees one vocabulary whichever source produced the event. The internal
 * offerOrBasePlanId extension reduces a store product to the identifier stored as cp_product_id.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.store.abstractions.product.StoreProductType

// Holds either a Superwall event or a native monetization event

data class MonetizationEventWrapper(
    val superwallEvent: SuperwallEventInfo? = null,
    val nativeMonetizationEvent: NativePaywallEventInfo? = null,
) {
    /**
     * Factories that fill one of the two fields and leave the other null.
     */
    companion object {
        fun fromSuperwallEvent(event: SuperwallEventInfo): MonetizationEventWrapper =
            MonetizationEventWrapper(superwallEvent = event)

        fun fromNativePaywallEventInfo(event: NativePaywallEventInfo): MonetizationEventWrapper =
            MonetizationEventWrapper(nativeMonetizationEvent = event)
    }

    /**
     * Maps the current wrapped monetization event to an analytics payload.
     *
     * The returned [Triple] contains the analytics event name, an optional
     * [android.os.Bundle] payload for event parameters, and a boolean flag.
     *
     * @return Triple(eventName, eventBundle, flag), or `null` when
     * neither a native nor a Superwall monetization event is held.
     */
    fun buildAnalyticsEvent(): Triple<String, android.os.Bundle?, Boolean>? {
        // The branch order decides precedence: a Superwall event is mapped first, and the native
        // event is consulted only when no Superwall event is held. With neither field set, control
        // falls through to the final return null.
        when {
            this.hasSuperwallEvent() -> {
                // The !! cannot throw here because hasSuperwallEvent has just confirmed that the
                // field is non-null.
                val event = this.superwallEvent!!.event
                when (event) {
                    is SuperwallEvent.PaywallOpen -> {
                        val bundle = android.os.Bundle()
                        // cp_trigger takes presentedByEventWithName from paywallInfo, the name of
                        // the event that presented the paywall.
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_trigger", event.paywallInfo.presentedByEventWithName)
                        return Triple("ce_paywall_appear", bundle, true)
                    }
                    is SuperwallEvent.PaywallClose -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_trigger", event.paywallInfo.presentedByEventWithName)
                        return Triple("ce_paywall_dismissed", bundle, true)
                    }
                    is SuperwallEvent.TransactionStart -> {
                        // For a product whose full identifier is "pro:monthly", productId becomes
                        // "monthly" (see offerOrBasePlanId).
                        val productId = event.product.offerOrBasePlanId()
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", productId)
                        return Triple("ce_purchase_initialized", bundle, true)
                    }
                    is SuperwallEvent.TransactionFail -> {
                        val bundle = android.os.Bundle()
                        // Throwable.localizedMessage may be null, in which case the key is still
                        // present with a null value.
                        bundle.putString("cp_error", event.error.localizedMessage)
                        return Triple("ce_purchase_error", bundle, true)
                    }
                    is SuperwallEvent.TransactionAbandon -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", event.product.offerOrBasePlanId())
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_paywall_id", event.paywallInfo.identifier)
                        return Triple("ce_transaction_abandon", bundle, true)
                    }
                    is SuperwallEvent.TransactionComplete -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", event.product.offerOrBasePlanId())
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_paywall_id", event.paywallInfo.identifier)
                        // Missing transaction data is written as the literal "UNK" rather than
                        // left out. This means every ce_did_purchase bundle from this branch
                        // carries all seven keys.
                        bundle.putString(
                            "cp_original_transaction_id",
                            event.transaction?.originalTransactionIdentifier ?: "UNK"
                        )
                        // The price goes in through toString, so every parameter in this bundle is
                        // a string.
                        bundle.putString("cp_price", event.product.price.toString())
                        bundle.putString("cp_currency_code", event.product.currencyCode ?: "UNK")
                        bundle.putString("cp_purchase_token", event.transaction?.purchaseToken ?: "UNK")
                        return Triple("ce_did_purchase", bundle, true)
                    }
                    is SuperwallEvent.Restore -> {
                        // Restore and the app-level events below carry no parameters, so the
                        // bundle slot is null.
                        return Triple("ce_restore_tapped", null, true)
                    }
                    is SuperwallEvent.AppInstall -> {
                        return Triple("ce_sw_app_install", null, true)
                    }
                    is SuperwallEvent.AppClose -> {
                        return Triple("ce_sw_app_close", null, true)
                    }
                    is SuperwallEvent.ConfigFail -> {
                        return Triple("ce_sw_config_fail", null, true)
                    }
                    is SuperwallEvent.PaywallWebviewLoadFail -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_paywall_id", event.paywallInfo.identifier)
                        return Triple("ce_sw_paywall_webview_load_fail", bundle, true)
                    }
                    is SuperwallEvent.PaywallProductsLoadFail -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_paywall_name", event.paywallInfo.name)
                        bundle.putString("cp_paywall_id", event.paywallInfo.identifier)
                        bundle.putString("cp_trigger", event.paywallInfo.presentedByEventWithName)
                        return Triple("ce_sw_paywall_products_load_fail", bundle, true)
                    }

                    else -> {
                        // any other event is forwarded under its raw name
                        return Triple(event.rawName, null, true)
                    }
                }
            }

            // Reached only when superwallEvent is null.
            this.hasNativeMonetizationEvent() -> {
                val event = this.nativeMonetizationEvent!!
                // Native events map to the same names and keys as their Superwall counterparts.
                // The values come straight from NativePaywallEventInfo fields instead of SDK
                // objects.
                when (event.paywallEventType) {
                    PaywallEventType.PAYWALL_OPEN -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_paywall_name", event.paywallName)
                        bundle.putString("cp_trigger", event.paywallTrigger)
                        return Triple("ce_paywall_appear", bundle, true)
                    }
                    PaywallEventType.PAYWALL_CLOSE -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_paywall_name", event.paywallName)
                        bundle.putString("cp_trigger", event.paywallTrigger)
                        return Triple("ce_paywall_dismissed", bundle, true)
                    }
                    PaywallEventType.TRANSACTION_START -> {
                        val productId = event.productId
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", productId)
                        return Triple("ce_purchase_initialized", bundle, true)
                    }
                    PaywallEventType.TRANSACTION_FAIL -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_error", event.errorMessage)
                        return Triple("ce_purchase_error", bundle, true)
                    }
                    PaywallEventType.TRANSACTION_ABANDONED -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", event.productId)
                        bundle.putString("cp_paywall_name", event.paywallName)
                        bundle.putString("cp_paywall_id", event.paywallName)
                        return Triple("ce_transaction_abandon", bundle, true)
                    }
                    PaywallEventType.TRANSACTION_COMPlETED -> {
                        val bundle = android.os.Bundle()
                        bundle.putString("cp_product_id", event.productId)
                        bundle.putString("cp_paywall_name", event.paywallName)
                        bundle.putString("cp_paywall_id", event.paywallName)
                        // Unlike the Superwall branch, this branch makes no "UNK" substitution, so
                        // whatever these fields hold, null included, is stored as is.
                        bundle.putString("cp_original_transaction_id", event.transactionId)
                        bundle.putString("cp_price", event.price)
                        bundle.putString("cp_currency_code", event.currency)
                        bundle.putString("cp_purchase_token", event.purchaseToken)
                        return Triple("ce_did_purchase", bundle, true)
                    }
                    PaywallEventType.RESTORE -> {
                        return Triple("ce_restore_tapped", null, true)
                    }
                }
            }
        }
        // Returned when neither field is set. Every non-null result above carries true as its
        // third element.
        return null
    }

    /**
     * @return true if this holds a [SuperwallEventInfo]
     */
    fun hasSuperwallEvent(): Boolean {
        // Used by buildAnalyticsEvent to choose the Superwall branch.
        return superwallEvent != null
    }

    /**
     * @return true if this holds a [NativePaywallEventInfo]
     */
    fun hasNativeMonetizationEvent(): Boolean {
        // Used by buildAnalyticsEvent only after the Superwall check has failed.
        return nativeMonetizationEvent != null
    }
}

/**
 * substringAfter splits at the first ':' only. For example, "pro:monthly:intro" yields
 * "monthly:intro", while a full identifier of "pro" yields productIdentifier instead.
 */
internal fun StoreProductType.offerOrBasePlanId(): String =
    this.let {
        // part of the full identifier after ':', or the product identifier when there is no ':'
        it.fullIdentifier.substringAfter(':', it.productIdentifier)
    }
