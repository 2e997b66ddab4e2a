// Placeholder for src/main/java/com/quanorex/FennoDorAndroid/analytics/KochavaUtility.kt, which stays
// out of the build until the Kochava SDK is joined (issue 10). It has the called members only and
// sends nothing: delete this file when KochavaUtility.kt joins the build.
package com.quanorex.FennoDorAndroid.analytics

import android.content.Context

class KochavaUtility {
    companion object {
        @JvmField var instance: KochavaUtility = KochavaUtility()
        fun getInstance() = instance
    }

    fun init(context: Context, guid: String) {}

    fun trackPurchase(productId: String, price: Double?, currency: String?, name: String?, isTrial: Boolean) {}

    fun updateConsent(granted: Boolean) {}
}
