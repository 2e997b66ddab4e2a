/*
 * Contract for a monetization provider built on Superwall types: it takes init data, reports
 * whether init succeeded, checks whether placements block a feature either by a suspending live
 * call or by a plain offline call, opens a purchase flow with a result callback, and keeps the
 * subscription status.
 */
package com.quanorex.FennoDorAndroid.monetization.interfaces

import androidx.fragment.app.FragmentManager
import com.quanorex.FennoDorAndroid.model.initstatus.ProReason
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationInitData
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.superwall.sdk.paywall.presentation.CustomCallback
import com.superwall.sdk.paywall.presentation.CustomCallbackResult

interface MonetizationInterface {
    fun init(initData: MonetizationInitData)
    /**
     * Suspends and returns a string result.
     */
    suspend fun afterInitCompleted(): String
    fun initWasSuccess(): Boolean
    fun initAllPlacements(actions: List<PlacementCheckAction>)
    suspend fun checkFeatureBlockedLive(action: PlacementCheckAction): Boolean
    fun checkFeatureBlockedOffline(superwallAction: PlacementCheckAction): Boolean
    /**
     * Every parameter after the action has a default, so callers may pass only the fragment
     * manager and the action. `onDone` gets a flag telling whether the user can see a paywall.
     */
    fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        superwallAction: PlacementCheckAction?,
        onDone: (userCanSeePaywall: Boolean) -> Unit = {},
        shouldCallOnDismiss: Boolean = false,
        customCallback: (suspend (callback: CustomCallback) -> CustomCallbackResult)? = null
    )

    fun callbackOnPaywallDismiss()
    fun subscriptionStatus(): SubStatus
    /**
     * Every status change must come with a `ProReason`.
     */
    fun updateSubscriptionStatus(value: SubStatus, reason: ProReason)
    fun handleEvent(event: MonetizationEventWrapper)
}
