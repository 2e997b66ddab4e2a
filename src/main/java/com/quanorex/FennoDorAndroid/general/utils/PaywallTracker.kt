/*
 * Keeps a weak reference to the currently resumed FragmentActivity, so other code can reach that
 * activity and its support FragmentManager without holding it alive. The reference is set on
 * resume and cleared on any pause, so both getters return null between a pause and the next
 * qualifying resume.
 */
package com.quanorex.FennoDorAndroid.general.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.quanorex.FennoDorAndroid.logging.LogUtility

import java.lang.ref.WeakReference

object PaywallTracker : Application.ActivityLifecycleCallbacks {
    private var activityRef: WeakReference<FragmentActivity>? = null

    fun getCurrentActivity(): FragmentActivity? =
        activityRef?.get()

    val fragmentManager: FragmentManager? get() =
        activityRef?.get()?.supportFragmentManager

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        // A resumed activity that is not a FragmentActivity is not stored, so the reference stays
        // null after the preceding pause cleared it.
        if (activity is FragmentActivity) {
            activityRef = WeakReference(activity)
        }
        LogUtility.log(this, "$activity resumed")
    }
    override fun onActivityPaused(activity: Activity) {
        activityRef = null
        LogUtility.log(this, "$activity paused")
    }
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
