/*
 * Robolectric tests on API 35 of the NativeMonetization singleton. They cover a purchase update,
 * the offer period read from a subscription offer, and a purchase flow with no fragment manager.
 * The singleton carries state between tests, so the purchase test forces it to free first.
 */
package com.quanorex.FennoDorAndroid

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.quanorex.FennoDorAndroid.monetization.dialog.OfferPeriod
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.monetization.utility.offerPeriod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NativeMonetizationTest {

    @Test
    fun pendingPurchaseDoesNotGrantPro() {
        // Forces the shared singleton to free first, so the assertion checks what this update did
        // rather than state left by another test.
        NativeMonetization.instance.forceFreeForTesting()
        // The second Purchase argument is the signature, left empty here.
        val pending = Purchase("""{"productId":"pro_subs","purchaseState":4,"purchaseToken":"token","autoRenewing":true}""", "")
        NativeMonetization.instance.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(pending)
        )
        // Drains the main looper so any work the update posted there has run before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NativeMonetization.instance.currentProState().subActive)
    }

    @Test
    fun yearlyOfferOpeningWithAWeekFreeTrialIsYearly() {
        // One pricing phase template filled twice: a zero-price P1W phase, then a P1Y phase at
        // 29990000 micros, which is 29.99; P1W and P1Y are ISO 8601 periods of one week and one
        // year.
        val phase = """{"priceAmountMicros":%d,"priceCurrencyCode":"USD","formattedPrice":"%s","billingPeriod":"%s","recurrenceMode":%d,"billingCycleCount":%d}"""
        val json = """{"productId":"pro_subs","type":"subs","title":"Pro","name":"Pro","description":"","subscriptionOfferDetails":[
            {"basePlanId":"yearly","offerId":"trial","offerIdToken":"token","offerTags":[],"pricingPhases":[${phase.format(0, "Free", "P1W", 2, 1)},${phase.format(29990000, "29.99 USD", "P1Y", 1, 0)}]}]}"""
        // Reflection opens ProductDetails' String constructor so it can be built from the JSON
        // above.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
        // The offer opens with a week-long trial, but offerPeriod must go by the recurring yearly
        // phase.
        assertEquals(OfferPeriod.YEAR, details.subscriptionOfferDetails!!.single().offerPeriod)
    }

    @Test
    fun purchaseFlowWithoutFragmentManagerStillCallsOnDone() {
        var done: Boolean? = null
        // With a null fragment manager no paywall can be shown, yet the callback must still run
        // with false before the call returns.
        NativeMonetization.instance.launchPurchaseFlow(null, PlacementCheckAction.afterSplashPaywall(), { done = it }, false, null)
        assertEquals(false, done)
    }
}
