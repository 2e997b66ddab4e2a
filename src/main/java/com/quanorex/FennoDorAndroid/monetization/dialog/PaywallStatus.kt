/*
 * Immutable snapshot of the paywall selection; it starts with nothing selected, the trial off and
 * the week period.
 */
package com.quanorex.FennoDorAndroid.monetization.dialog

import com.quanorex.FennoDorAndroid.monetization.model.PaywallProduct

data class PaywallStatus(
    val selectedOffer: PaywallProduct? = null,
    val freeTrialEnabled: Boolean = false,
    val selectedPeriod: OfferPeriod = OfferPeriod.WEEK,
) {
    fun hasSelectedOffer(): Boolean = selectedOffer != null
}
