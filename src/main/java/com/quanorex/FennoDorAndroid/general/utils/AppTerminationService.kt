/*
 * A service that cannot be bound and exists to report a will-terminate analytics event when the
 * app's task is removed, after which it stops itself.
 */
package com.quanorex.FennoDorAndroid.general.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils

class AppTerminationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service if it is killed, keeping it running so
     * it can still receive onTaskRemoved.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int = START_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 1) Best-effort analytics
        try {
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder()
                    .name("ce_app_will_terminate")
                    .build()
            )
        } catch (_: Throwable) { /* ignore */ }

        // 2) Stop this service
        stopSelf()

        super.onTaskRemoved(rootIntent)
    }
}
