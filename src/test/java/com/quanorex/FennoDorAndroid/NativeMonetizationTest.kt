package com.quanorex.FennoDorAndroid

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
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
        NativeMonetization.instance.forceFreeForTesting()
        val pending = Purchase("""{"productId":"pro_subs","purchaseState":4,"purchaseToken":"token","autoRenewing":true}""", "")
        NativeMonetization.instance.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(pending)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NativeMonetization.instance.currentProState().subActive)
    }

    @Test
    fun purchaseFlowWithoutFragmentManagerStillCallsOnDone() {
        var done: Boolean? = null
        NativeMonetization.instance.launchPurchaseFlow(null, PlacementCheckAction.afterSplashPaywall(), { done = it }, false, null)
        assertEquals(false, done)
    }
}
