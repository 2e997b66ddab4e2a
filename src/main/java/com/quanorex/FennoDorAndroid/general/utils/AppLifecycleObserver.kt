/*
 * Turns lifecycle changes of whatever owner it observes into analytics events. Resume sends an
 * enter-foreground event, stop sends an enter-background event, and destroy sends a will-terminate
 * event. Each event is built with only a name through AnalyticsEvent.Builder and sent through the
 * shared AnalyticsUtils instance; create and pause just defer to the defaults, and start does
 * nothing.
 */
package com.quanorex.FennoDorAndroid.general.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils

class AppLifecycleObserver : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder()
                .name("ce_app_will_enter_foreground")
                .build()
        )
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder()
                .name("ce_app_did_enter_background")
                .build()
        )
    }

    /**
     * AppTerminationService sends this same event name when the task is removed, so a termination
     * can be reported by either path.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // send analytics
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder()
                .name("ce_app_will_terminate")
                .build()
        )
    }
}
