package com.quanorex.FennoDorAndroid.analytics

import android.content.Context
import com.kochava.tracker.Tracker
import com.quanorex.FennoDorAndroid.logging.LogUtility
import B1.a_2
import B1.c

class KochavaUtility {
    companion object {
        @JvmField var instance: KochavaUtility = KochavaUtility()
        fun getInstance() = instance
        private const val IDENTITY_LINK_KEY = "keychainID"
    }

    private var didInit = false

    fun init(context: Context, guid: String) {
        // An empty guid leaves didInit false, so trackPurchase and updateConsent stay no-ops.
        if (guid.isEmpty()) return
        // Repeat calls do nothing; the tracker is started once per process.
        if (didInit) return
        try {
            val tracker = Tracker.getInstance()

            // Limited tracking until user consents
            tracker.g(true)

            // Start with the application context and app guid
            tracker.b(context.applicationContext, guid)

            // Attach identity link if we have a user ID
            val current = AnalyticsUtils.instance.currentUserId()
            if (current.isNotEmpty()) {
                tracker.a(IDENTITY_LINK_KEY, current)
            }

            // Set only after startup succeeds; a throw above leaves it false so init can be
            // retried.
            didInit = true

            // Mirror to your existing analytics
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder().name("ce_kochava_init_success").build()
            )

            LogUtility.log(this, "Kochava started (limited tracking) guid=$guid")
        } catch (t: Throwable) {
            // Avoid crashes if SDK throws for any reason
            LogUtility.error(this, "Kochava init failed: ${t.message}")
        }
    }

    /**
     * Track a successful purchase or start-trial.
     *
     * @param productId  Product identifier (e.g., "pro.monthly")
     * @param price      Decimal price value; nullable
     * @param currency   Currency code; nullable
     * @param name       Friendly product name; productId is used when null
     * @param isTrial    true to send a start-trial event, false for a subscribe event
     */
    fun trackPurchase(
        productId: String,
        price: Double?,
        currency: String?,
        name: String?,
        isTrial: Boolean
    ) {
        // Events sent before init are dropped, not queued.
        if (!didInit) return
        try {
            val builder = a_2.g(
                if (isTrial) c.START_TRIAL else c.SUBSCRIBE
            )

            // --- Core fields
            builder.f(name ?: productId)
            if (price != null) builder.e(price)
            if (currency != null) builder.d(currency)

            // Attach the user id if there is one
            val uid = AnalyticsUtils.instance.currentUserId()
            if (uid.isNotEmpty()) builder.c(uid)

            // --- Build & send
            builder.b()

            // Mirror to your existing analytics for parity
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder()
                    .name("ce_kochava_purchase_event")
                    .params(
                        mapOf(
                            "cp_type" to (if (isTrial) "start_trial" else "subscribe"),
                            "cp_product_id" to productId
                        )
                    )
                    .build()
            )
        } catch (t: Throwable) {
            LogUtility.error(this, "Kochava purchase event failed: ${t.message}")
        }
    }

    /**
     * Call this if/when user consent changes (e.g., from your privacy banner).
     * granted = true -> allow full tracking
     * granted = false -> limited tracking
     */
    fun updateConsent(granted: Boolean) {
        if (!didInit) return
        try {
            // Passes the inverse of granted, matching the true passed at startup before any
            // consent.
            Tracker.getInstance().g(!granted)
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder()
                    .name("ce_kochava_consent_update")
                    .params(mapOf("cp_granted" to if (granted) "true" else "false"))
                    .build()
            )
            LogUtility.log(this, "Kochava consent updated: granted=$granted")
        } catch (t: Throwable) {
            LogUtility.error(this, "Kochava consent update failed: ${t.message}")
        }
    }
}
