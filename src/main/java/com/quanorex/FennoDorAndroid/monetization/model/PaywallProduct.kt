/*
 * Wraps a Play Billing subscription's base offer, optional trial offer and OfferPeriod, and turns
 * their pricing phases into paywall display strings. Prices come from each offer's first pricing
 * phase, and the trial length comes from the free phase's ISO 8601 billing period, converted to
 * days by isoPeriodToDays.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import com.android.billingclient.api.ProductDetails
import com.quanorex.FennoDorAndroid.monetization.dialog.OfferPeriod
import java.util.Currency

data class PaywallProduct(
    val baseOffer: ProductDetails.SubscriptionOfferDetails,
    val trialOffer: ProductDetails.SubscriptionOfferDetails? = null,
    val offerPeriod: OfferPeriod,
) {
    /**
     * Reads only the first pricing phase, and first() throws if the base offer has no phases.
     */
    fun formattedPrice() =
        baseOffer.pricingPhases.pricingPhaseList.first().formattedPrice

    fun formattedTrialPrice(): String {
        val trialPriceCurr = trialOffer?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice ?: ""
        val hasNumbers = trialPriceCurr.indices.any { index ->
            Character.isDigit(trialPriceCurr[index])
        }
        // A digit means the store supplied a numeric price, which is shown as is; otherwise, or
        // with no trial offer, a zero price is built below.
        if (hasNumbers) return trialPriceCurr

        val currencyCode = trialOffer?.pricingPhases?.pricingPhaseList?.first()?.priceCurrencyCode ?: ""
        // With no trial offer the code is empty and the result is plain 0.00; a code such as USD
        // gives 0.00 followed by that currency's symbol.
        val symbol = if (currencyCode.isNotEmpty()) Currency.getInstance(currencyCode).symbol else ""

        return "0.00${symbol}"
    }

    val freeTrial: ProductDetails.SubscriptionOfferDetails? get() = trialOffer

    fun freeTrialPeriodDays(): String {
        if (!hasFreeTrial()) return "--"
        val phases = trialOffer?.pricingPhases?.pricingPhaseList ?: return "--"
        // Prefer the free phase, otherwise fall back to the first phase
        val trialPhase = phases.firstOrNull { it.priceAmountMicros == 0L } ?: phases.firstOrNull() ?: return "--"
        val days = isoPeriodToDays(trialPhase.billingPeriod)
        return days?.toString() ?: "--"
    }

    fun hasFreeTrial(): Boolean = freeTrial != null

    fun hasNoOfferPeriod(): Boolean = offerPeriod == OfferPeriod.UNKNOWN

    private fun isoPeriodToDays(period: String?): Int? {
        if (period.isNullOrEmpty()) return null
        val match = Regex("^P(\\d+)([DWMY])$").find(period) ?: return null
        val value = match.groupValues[1].toIntOrNull() ?: return null
        // Months count as 30 days and years as 365, so P1M gives 30 and P2W gives 14; a combined
        // period such as P1M2D fails the regex and ends as "--".
        return when (match.groupValues[2]) {
            "D" -> value
            "W" -> value * 7
            "M" -> value * 30
            "Y" -> value * 365
            else -> null
        }
    }
}
