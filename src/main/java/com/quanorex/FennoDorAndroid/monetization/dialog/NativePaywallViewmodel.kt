/*
 * Holds the paywall screen's selection in a Compose state object and turns the product chosen for
 * each offer period into display text and a purchase offer. Products are looked up per period from
 * the native monetization provider on each call; only the selected product and the free-trial
 * switch are kept in `status`. The screen changes state through `setActiveOffer` and
 * `toggleFreeTrial`, and `getSelectedOffer` then picks the trial or base offer of the selected
 * product from those two values.
 */
package com.quanorex.FennoDorAndroid.monetization.dialog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.ProductDetails
import com.quanorex.FennoDorAndroid.R
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallConfig
import com.quanorex.FennoDorAndroid.monetization.model.PaywallProduct
import java.util.Locale

class NativePaywallViewmodel : ViewModel() {
    /**
     * Reassigning this snapshot-backed property notifies Compose readers, so every update replaces
     * it with a copy instead of changing fields in place.
     */
    var status by mutableStateOf(PaywallStatus())

    private val requestingFreeTrial: Boolean
        get() = currentStatus.freeTrialEnabled

    /**
     * Whether the provider offers a trial at all, as opposed to `freeTrialEnabled`, which is the
     * user's switch.
     */
    fun freeTrialAvailable(): Boolean {
        return UserSubStatus.getInstance().nativeMonetization().freeTrialAvailable()
    }

    fun freeTrialEnabled(): Boolean {
        return status.freeTrialEnabled
    }

    /**
     * False when no product exists for the period, as well as when the product has no trial.
     */
    fun freeTrialForOfferAvailable(period: OfferPeriod): Boolean {
        val offer: PaywallProduct? =
            UserSubStatus.getInstance().nativeMonetization().getPaywallOfferForPeriod(period)
        return offer?.hasFreeTrial() ?: false
    }

    val config: NativePaywallConfig
        get() = SmFlowManager.getInstance().nativePaywallConfig

    val currentStatus: PaywallStatus
        get() = status

    /**
     * Empty when no product exists for the period; otherwise the product's trial day count goes
     * into the `free_for_days` format string.
     */
    fun getFreeDaysText(context: Context, period: OfferPeriod): String {
        val offer: PaywallProduct? =
            UserSubStatus.getInstance().nativeMonetization().getPaywallOfferForPeriod(period)
        return if (offer != null) {
            context.getString(R.string.free_for_days, offer.freeTrialPeriodDays())
        } else {
            ""
        }
    }

    /**
     * `UNKNOWN` yields an empty string, which skips the capitalisation step.
     */
    fun getOfferText(context: Context, period: OfferPeriod): String {
        val offerText = when (period) {
            OfferPeriod.UNKNOWN -> ""
            OfferPeriod.WEEK -> ContextCompat.getString(context, R.string.weekly_offer_title)
            OfferPeriod.YEAR -> ContextCompat.getString(context, R.string.yearly_offer_title)
        }

        return if (offerText.isNotEmpty()) {
            // Only the first character is changed, using `Locale.ROOT` so the result does not
            // depend on the device language.
            offerText.replaceFirstChar { it.titlecase(Locale.ROOT) }
        } else {
            offerText
        }
    }

    /**
     * Joins the price and the period label with " / ", giving "<price> / <period label>"; empty
     * when no product exists for the period.
     */
    fun getPriceAndPeriod(context: Context, period: OfferPeriod): String {
        val offer: PaywallProduct? =
            UserSubStatus.getInstance().nativeMonetization().getPaywallOfferForPeriod(period)
        return if (offer != null) {
            val periodText = getTextForPeriod(context, period)
            offer.formattedPrice() + " / " + periodText
        } else {
            ""
        }
    }

    /**
     * With the trial switch on, this returns the selected product's trial offer, otherwise its
     * base offer; null when no product is selected.
     */
    fun getSelectedOffer(): ProductDetails.SubscriptionOfferDetails? {
        return if (requestingFreeTrial) {
            currentStatus.selectedOffer?.trialOffer
        } else {
            currentStatus.selectedOffer?.baseOffer
        }
    }

    fun getTextForPeriod(context: Context, offerPeriod: OfferPeriod): String {
        return when (offerPeriod) {
            OfferPeriod.UNKNOWN -> ""
            OfferPeriod.WEEK -> ContextCompat.getString(context, R.string.price_weekly_period)
            OfferPeriod.YEAR -> ContextCompat.getString(context, R.string.price_yearly_period)
        }
    }

    /**
     * False while nothing is selected, since the null selection never equals a period.
     */
    fun isActiveOffer(period: OfferPeriod): Boolean {
        return status.selectedOffer?.offerPeriod == period
    }

    /**
     * A period with no product leaves the current selection unchanged.
     */
    fun setActiveOffer(period: OfferPeriod) {
        val offer: PaywallProduct? =
            UserSubStatus.getInstance().nativeMonetization().getPaywallOfferForPeriod(period)
        if (offer != null) {
            status = status.copy(selectedOffer = offer)
        }
    }

    fun toggleFreeTrial() {
        // The flip changes which offer `getSelectedOffer` returns next.
        val current = currentStatus
        status = current.copy(freeTrialEnabled = !current.freeTrialEnabled)
    }
}
