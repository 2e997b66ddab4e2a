// Stand-in for the Superwall SDK's paywall presentation API (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.paywall.presentation

import com.superwall.sdk.Superwall
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.paywall.presentation.result.PresentationResult

class Experiment(val id: String, val variant: Variant) {
    class Variant(val id: String, val paywallId: String?)
}

sealed class PaywallCloseReason {
    object ForNextPaywall : PaywallCloseReason()
    object ManualClose : PaywallCloseReason()
}

class PaywallInfo(
    val name: String,
    val identifier: String,
    val presentedByEventWithName: String?,
    val closeReason: PaywallCloseReason,
    val experiment: Experiment?,
)

sealed class PaywallResult {
    object Declined : PaywallResult()
}

class CustomCallback(val name: String)

class CustomCallbackResult private constructor() {
    companion object {
        fun success(data: Map<String, Any>? = null) = CustomCallbackResult()
    }
}

class PaywallPresentationHandler {
    internal var present: ((PaywallInfo) -> Unit)? = null
    internal var dismiss: ((PaywallInfo, PaywallResult) -> Unit)? = null

    fun onPresent(handler: (PaywallInfo) -> Unit) { present = handler }
    fun onDismiss(handler: (PaywallInfo, PaywallResult) -> Unit) { dismiss = handler }
    /** Custom callbacks come from a paywall's buttons; no paywall is drawn here, so none ever comes. */
    fun onCustomCallback(handler: suspend (CustomCallback) -> CustomCallbackResult) {}
}

/**
 * Registers the placement and runs [feature] when it is not gated. A gated placement draws no
 * paywall here: it is reported opened and then closed unpaid, and [feature] stays locked.
 */
fun Superwall.register(
    placement: String,
    params: Map<String, Any?>? = null,
    handler: PaywallPresentationHandler? = null,
    feature: () -> Unit,
) {
    registeredPlacements.add(placement)
    val result = evaluate(placement)
    if (result !is PresentationResult.Paywall) {
        feature()
        return
    }
    val info = PaywallInfo(placement, placement, placement, PaywallCloseReason.ManualClose, result.experiment)
    handler?.present?.invoke(info)
    delegate?.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallOpen(info)))
    handler?.dismiss?.invoke(info, PaywallResult.Declined)
    delegate?.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.PaywallClose(info)))
}
