/*
 * Gives the Superwall SDK the current activity by weakly tracking the last resumed one. The
 * activity is returned only while it is neither finishing nor destroyed; otherwise the provider
 * falls back to PaywallTracker's FragmentActivity.
 */
package com.quanorex.FennoDorAndroid.general.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.superwall.sdk.misc.ActivityProvider

import java.lang.ref.WeakReference

object SuperwallActivityProvider : ActivityProvider, Application.ActivityLifecycleCallbacks {

    private var lastResumed: WeakReference<Activity>? = null

    override fun getCurrentActivity(): Activity? {
        val resumed = lastResumed?.get()
        if (resumed != null && !resumed.isFinishing && !resumed.isDestroyed) {
            return resumed
        }
        // Fall back to the activity tracked by PaywallTracker
        return PaywallTracker.getCurrentActivity()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) { lastResumed = WeakReference(activity) }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    /**
     * The reference is cleared only when the destroyed activity is the stored one, so destroying
     * an older activity keeps a newer reference.
     */
    override fun onActivityDestroyed(activity: Activity) { if (lastResumed?.get() === activity) lastResumed = null }

    fun register(application: Application) {
        // Unregistering first means repeated calls never add the callbacks twice, so each event
        // updates the reference once.
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }
}
