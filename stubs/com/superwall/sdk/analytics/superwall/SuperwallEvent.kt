// Stand-in for the Superwall SDK's analytics events (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.analytics.superwall

import com.superwall.sdk.paywall.presentation.PaywallInfo
import com.superwall.sdk.store.abstractions.product.StoreProductType
import com.superwall.sdk.store.abstractions.product.StoreTransactionType
import com.superwall.sdk.store.abstractions.product.TransactionError

sealed class SuperwallEvent(val rawName: String) {
    class PaywallOpen(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_open")
    class PaywallClose(val paywallInfo: PaywallInfo) : SuperwallEvent("paywall_close")
    class TransactionStart(val product: StoreProductType, val paywallInfo: PaywallInfo) : SuperwallEvent("transaction_start")
    class TransactionFail(val error: TransactionError, val paywallInfo: PaywallInfo) : SuperwallEvent("transaction_fail")
    class TransactionAbandon(val product: StoreProductType, val paywallInfo: PaywallInfo) : SuperwallEvent("transaction_abandon")
    class TransactionComplete(
        val transaction: StoreTransactionType?,
        val product: StoreProductType,
        val paywallInfo: PaywallInfo,
    ) : SuperwallEvent("transaction_complete")
    object Restore : SuperwallEvent("restore")
    object AppInstall : SuperwallEvent("app_install")
    object AppClose : SuperwallEvent("app_close")
    object ConfigFail : SuperwallEvent("config_fail")
    class PaywallWebviewLoadFail(val paywallInfo: PaywallInfo) : SuperwallEvent("paywallWebviewLoad_fail")
    class PaywallProductsLoadFail(val paywallInfo: PaywallInfo) : SuperwallEvent("paywallProductsLoad_fail")
}

/**
 * Holds only the event here; the SDK's SuperwallEventInfo also carries a params map with the
 * event's parameters.
 */
class SuperwallEventInfo(val event: SuperwallEvent)
