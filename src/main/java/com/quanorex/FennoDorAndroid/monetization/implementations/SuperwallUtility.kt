/*
 * Connects the app's monetization layer to the Superwall SDK and acts as the SDK's delegate. init
 * stores the callbacks from MonetizationInitData, configures Superwall and, on success, identifies
 * the user and seeds an INACTIVE status; later calls depend on those stored callbacks. Feature
 * gating either asks Superwall on each call or, when offline checks are on, reads placements
 * cached by initAllPlacements. Purchase and review flows register placements, and delegate events
 * come back through handleEvent, which sends analytics and resolves a pending purchase flow
 * through onPaywallClosedOrPurchaseCallback when a paywall closes.
 */
package com.quanorex.FennoDorAndroid.monetization.implementations

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager

import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.analytics.KochavaUtility
import com.quanorex.FennoDorAndroid.general.utils.PaywallTracker
import com.quanorex.FennoDorAndroid.general.utils.SuperwallActivityProvider
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.model.UserProStatus
import com.quanorex.FennoDorAndroid.model.initstatus.ProReason
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.FennoDorAndroid.monetization.interfaces.SubStatus
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationInitData
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.superwall.sdk.Superwall
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.config.options.SuperwallOptions
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.identity.identify
import com.superwall.sdk.logger.LogLevel
import com.superwall.sdk.models.assignment.ConfirmedAssignment
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.CustomCallback
import com.superwall.sdk.paywall.presentation.CustomCallbackResult
import com.superwall.sdk.paywall.presentation.PaywallCloseReason
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register
import com.superwall.sdk.paywall.presentation.get_presentation_result.getPresentationResult
import com.superwall.sdk.paywall.presentation.get_presentation_result.getPresentationResultSync
import com.superwall.sdk.paywall.presentation.result.PresentationResult

import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class SuperwallUtility : MonetizationInterface, SuperwallDelegate {
    companion object {
        /**
         * Created eagerly when the class loads, and exposed as a JVM field so Java callers can
         * read it directly as well as through getInstance.
         */
        @JvmField val instance = SuperwallUtility()
        fun getInstance() = instance
    }

    /**
     * These three callbacks stay null until init copies them from MonetizationInitData, so status
     * changes before init notify nobody and afterInitCompleted reports not-pro.
     */
    private var getUserProStatusCallback: (() -> Boolean?)? = null
    private var onRestoreDetectedCallback: (() -> Unit)? = null
    private var onSubscriptionUpdate: ((UserProStatus) -> Unit)? = null

    /**
     * Copied from data.superwallChecksOffline in init; it picks the branch in
     * checkFeatureBlockedOffline and decides whether initAllPlacements probes dynamic parameter
     * values.
     */
    private var usingOfflineDynamicCheck = false
    /**
     * Only initAllPlacements adds to this list and nothing here clears it, so a second call
     * appends more entries; find returns the first match, so entries from the earlier call win.
     */
    private val offlinePlacements : MutableList<PlacementCheckAction> = mutableListOf()

    /**
     * Sends one analytics event per confirmed assignment, named by its position, so two
     * assignments give sw_exp_segmentation_0 and sw_exp_segmentation_1. If confirmation fails,
     * getOrNull yields null and nothing is sent.
     */
    private suspend fun processSuperwallAssignments(): List<ConfirmedAssignment> {
        val assignments = Superwall.instance.confirmAllAssignments().getOrNull() ?: return emptyList()
        // The seed user attribute is used only if it is numeric; if it is missing or of another
        // type, se_seed is sent as the string "UNK" instead of a long.
        val seed = Superwall.instance.userAttributes["seed"] as? Number
        val seedLong = seed?.toLong()

        assignments.forEachIndexed { index, assignment ->
            val bundle = Bundle()

            bundle.putString("sw_exp_variant_id", assignment.variant.id)
            val paywallId = assignment.variant.paywallId ?: "UNK"
            bundle.putString("sw_exp_paywall_id", paywallId)
            bundle.putString("sw_exp_exp_id", assignment.experimentId)

            seedLong?.let {
                bundle.putLong("se_seed", it)
            } ?: run {
                bundle.putString("se_seed", "UNK")
            }

            val event = AnalyticsEvent.Builder()
                .name("sw_exp_segmentation_$index")
                .targetBundle(bundle)
                .build()

            AnalyticsUtils.instance.sendEventParams(event)
        }
        return assignments
    }

    private fun sendProEvent(isPro: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("is_pro", isPro)
        val event = AnalyticsEvent.Builder()
            .name("ce_is_pro")
            .targetBundle(bundle)
            .build()
        AnalyticsUtils.instance.sendEventParams(event)
    }

    /**
     * A one-shot hook: launchPurchaseFlow installs it and callbackOnPaywallDismiss calls it once
     * with the active state, then resets it to a no-op.
     */
    var onPaywallClosedOrPurchaseCallback: (Boolean) -> Unit = {}

    fun isUsingOfflineChecks(): Boolean {
        return usingOfflineDynamicCheck
    }

    fun handleDeepLink(uri: Uri) {
        // Before Superwall is configured, deep links are dropped rather than queued.
        if (Superwall.initialized) {
            Superwall.instance.handleDeepLink(uri)
        }
    }

    override fun checkFeatureBlockedOffline(superwallAction: PlacementCheckAction): Boolean {
        return if(usingOfflineDynamicCheck) {
            // A placement that was never cached counts as not blocked; a dynamic one blocks once
            // its count reaches the threshold found by initAllPlacements.
            offlinePlacements.find { it.value == superwallAction.value }?.let { placement ->
                val param = superwallAction.dynamicParameter
                // Example: if the cached placement is blocked and getDynamicParameterToCheck
                // returns 5 for the key, a value of 7 gives 5 <= 7 and is blocked, while a value
                // of 3 is not blocked. Without a dynamic parameter, only isBlocked decides.
                placement.isBlocked() && (param == null || placement.getDynamicParameterToCheck(param.key) <= param.value)
            } ?: false
        } else {
            // Unlike the live check, this branch does not test Superwall.initialized. In Map plus,
            // values from checkingDynamicParameter replace extraParams values under the same key,
            // and any failed result becomes null, so the method returns false.
            Superwall.instance.getPresentationResultSync(superwallAction.valueName, superwallAction.extraParams.orEmpty() + superwallAction.checkingDynamicParameter.orEmpty()).getOrNull() is PresentationResult.Paywall
        }
    }

    /**
     * Returns false without calling the SDK when Superwall is not configured yet; otherwise the
     * result counts as blocked only when the outcome is a paywall.
     */
    override suspend fun checkFeatureBlockedLive(action: PlacementCheckAction): Boolean {
        if (!Superwall.initialized) return false
        val result = Superwall.instance.getPresentationResult(
            action.valueName,
            action.extraParams.orEmpty() + action.checkingDynamicParameter.orEmpty()
        )
        return result.getOrNull() is PresentationResult.Paywall
    }

    override fun initAllPlacements(placements: List<PlacementCheckAction>) {
        val currentStatus = subscriptionStatus()
        // Subscribers get no cache, so checkFeatureBlockedOffline finds nothing and returns false
        // for them.
        if(currentStatus != SubStatus.ACTIVE) {
            placements.forEach {
                val name = it.valueName
                if(it.shouldCheckDynamicParam() && usingOfflineDynamicCheck) {
                    // Each key is probed on its own, without extraParams or the other keys, and
                    // the first value from 0 to 100 that yields a paywall is recorded. Example: if
                    // values 0 to 2 give no paywall and 3 does, setupDynamicParameterCount gets
                    // {key: 3}. If none of the 101 values does, that key records nothing, but the
                    // placement is still cached.
                    it.checkingDynamicParameter!!.forEach { (k, _) ->
                        for(v in 0..100) {
                            val params = mapOf(k to v)
                            val result = Superwall.instance.getPresentationResultSync(name, params).getOrNull()
                            if (result is PresentationResult.Paywall) {
                                it.setupDynamicParameterCount(params)
                                it.setStatus(result)
                                // This break leaves only the value loop; the remaining keys are
                                // still probed.
                                break
                            }
                        }
                    }
                } else {
                    val result = Superwall.instance.getPresentationResultSync(name, it.extraParams.orEmpty() + it.checkingDynamicParameter.orEmpty()).getOrNull()
                    it.setStatus(result)
                }
                // The placement is cached whatever its result was, including a null result.
                offlinePlacements.add(it)
            }

            offlinePlacements.forEach {
                LogUtility.log(this, "Offline placement -> $it")
            }
        }

    }

    override fun initWasSuccess(): Boolean {
        // Consider init successful once we have seeded a non-UNKNOWN baseline
        return subscriptionStatus() != SubStatus.UNKNOWN
    }

    /**
     * Confirms assignments before sending the pro event. The return value is the assignments'
     * toString output joined with commas, or an empty string when confirmation failed.
     */
    override suspend fun afterInitCompleted() : String {
        val assignments = processSuperwallAssignments()
        sendProEvent(getUserProStatusCallback?.invoke() ?: false)
        return assignments.joinToString()
    }

    /**
     * Reading the status is not side-effect free: Active and Inactive also push a UserProStatus
     * through onSubscriptionUpdate. Every caller therefore notifies listeners, including
     * initWasSuccess, launchPurchaseFlow and callbackOnPaywallDismiss.
     */
    override fun subscriptionStatus(): SubStatus {
        val status = Superwall.instance.subscriptionStatus.value
        return when (status) {
            is SubscriptionStatus.Unknown -> SubStatus.UNKNOWN
            is SubscriptionStatus.Active -> {
                // Only active entitlements go into the Store reason, so a known but inactive
                // entitlement is left out.
                val activeProductIds = status.entitlements.filter { it.isActive }.map { it.id }
                onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(ProReason.Store(activeProductIds)))
                SubStatus.ACTIVE
            }
            is SubscriptionStatus.Inactive -> {
                // Avoid downgrading local state if offline override is active/pro
                if (UserSubStatus.instance.offlineSubscriptionPro != true) {
                    onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(ProReason.None()))
                }
                SubStatus.INACTIVE
            }
        }
    }

    /**
     * ACTIVE is built from every entitlement Superwall knows about. The listener is then notified
     * with the given reason, whatever the value, even for UNKNOWN.
     */
    override fun updateSubscriptionStatus(value: SubStatus, reason: ProReason) {
        val status = when(value) {
            SubStatus.ACTIVE -> SubscriptionStatus.Active(Superwall.instance.entitlements.all)
            SubStatus.INACTIVE -> SubscriptionStatus.Inactive
            SubStatus.UNKNOWN -> SubscriptionStatus.Unknown
        }
        Superwall.instance.setSubscriptionStatus(status)
        onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(reason))
    }

    override fun init(data: MonetizationInitData) {
        // The callbacks are stored before configure so that the completion block, which may call
        // subscriptionStatus and updateSubscriptionStatus, can already notify listeners.
        onSubscriptionUpdate = data.onSubscriptionUpdate
        onRestoreDetectedCallback = data.onRestoreDetected
        getUserProStatusCallback = data.getUserProStatus
        usingOfflineDynamicCheck = data.superwallChecksOffline
        val superwallOptions = SuperwallOptions()
        // Debug logging is set for every build, because nothing here checks the build type.
        superwallOptions.logging.level = LogLevel.debug
        LogUtility.log(this, "Should config superwall...")

        Superwall.configure(
            data.application,
            SmFlowManager.instance.superwallApiKey,
            options = superwallOptions,
            activityProvider = SuperwallActivityProvider,
        ) { subscriptionResult ->
            Superwall.instance.delegate = this
            SuperwallActivityProvider.register(data.application)

            if (subscriptionResult.isSuccess) {
                val analyticsId = AnalyticsUtils.instance.currentUserId()
                // The analytics user id is reused as the Superwall identity, which lets the two
                // systems' records be matched; this runs only when configure succeeded.
                Superwall.instance.identify(analyticsId)
                LogUtility.log(this, "Superwall identify() with analytics user id: $analyticsId")
                // Seed local state if not yet determined
                if (subscriptionStatus() == SubStatus.UNKNOWN) {
                    LogUtility.log(this, "Seeding baseline subscriptionStatus=INACTIVE (was UNKNOWN)")
                    // This also fires onSubscriptionUpdate with ProReason.None, so listeners get a
                    // not-pro state once after the first configure.
                    updateSubscriptionStatus(SubStatus.INACTIVE, ProReason.None())
                }
            }
            // onDone is always called, with false on failure, so callers do not wait forever when
            // configure fails.
            data.onDone(subscriptionResult.isSuccess)
            LogUtility.log(this, "Superwall Configure DONE")
        }
    }

    fun restorePurchase(onDone: () -> Unit = {}) {
        // When Superwall is not configured, onDone runs at once on the caller's thread.
        if (!Superwall.initialized) return onDone()
        // Launch a coroutine since restorePurchases is a suspend function; onDone runs once it has returned
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            Superwall.instance.restorePurchases()
            // Here onDone runs on an IO dispatcher thread, so a caller that touches UI must switch
            // threads itself.
            onDone()
        }
    }

    override fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        superwallAction: PlacementCheckAction?,
        onDone: (Boolean) -> Unit,
        shouldCallOnDismiss: Boolean,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)?,
    ) {
        // A null action or an already active subscription skips Superwall and reports success at
        // once.
        if(superwallAction != null && subscriptionStatus() != SubStatus.ACTIVE) {
            var isDone = false
            // Both the register completion block and the dismiss hook may fire for one flow;
            // checkDone lets only the first reach onDone. Example: completion gives true, then a
            // close gives false, so onDone sees only true.
            val checkDone = { success: Boolean ->
                if (!isDone) {
                    isDone = true
                    onDone(success)
                }
            }
            if(shouldCallOnDismiss) {
                // This replaces any hook a previous flow left pending. With shouldCallOnDismiss
                // false, an earlier hook stays in place and closing this paywall resolves that one
                // instead.
                onPaywallClosedOrPurchaseCallback = { success: Boolean -> checkDone(success) }
            }
            Superwall.instance.register(
                placement = superwallAction.valueName,
                params = superwallAction.extraParams.orEmpty() + superwallAction.checkingDynamicParameter.orEmpty(),
                handler = customCallback?.let { cb ->
                    PaywallPresentationHandler().apply {
                        onCustomCallback { callback ->
                            AnalyticsUtils.instance.sendEventParams(
                                AnalyticsEvent.Builder().name("ce_sw_custom_callback_received").build()
                            )
                            cb(callback)
                        }
                    }
                }
            ) {
                checkDone(true)
            }
        } else {
            onDone(true)
        }
    }

    private fun openPlayStoreForReview() {
        // Without a current activity the review page is not opened.
        val activity = PaywallTracker.getCurrentActivity() ?: return
        val packageName = activity.packageName
        activity.runOnUiThread {
            try {
                // NEW_TASK is added so the store opens in its own task. If no app handles the
                // market scheme, the catch branch opens the store page in a browser instead.
                val intent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=$packageName".toUri()
                )
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(webIntent)
            }
        }
    }

    private fun sendReviewEvent(name: String, params: Bundle? = null) {
        val builder = AnalyticsEvent.Builder().name(name)
        if (params != null) {
            builder.targetBundle(params)
        }
        AnalyticsUtils.instance.sendEventParams(builder.build())
    }

    /**
     * Shows the review prompt through the review_popup placement. If Superwall is not configured,
     * only onSuperwallUnavailable runs. The placement's completion block is empty, so every
     * outcome is reported through the handler callbacks.
     */
    fun presentReviewPopup(
        trigger: String,
        onLeaveReviewTapped: () -> Unit,
        onSuperwallUnavailable: () -> Unit,
    ) {
        if (!Superwall.initialized) {
            onSuperwallUnavailable()
            return
        }
        sendReviewEvent("ce_will_present_ask_review_popup")
        val handler = PaywallPresentationHandler()
        // Set once leave_review is tapped, so the dismissal that follows is not reported as a decline.
        var leftReview = false
        handler.onPresent { info ->
            val experiment = info.experiment
            sendReviewEvent(
                "ce_review_popup_did_appear",
                bundleOf(
                    "cp_method" to "sw",
                    "cp_trigger" to trigger,
                    "cp_paywall_id" to info.identifier,
                    "cp_paywall_name" to info.name,
                    "cp_experiment_id" to (experiment?.id ?: "UNK"),
                    "cp_variant_id" to (experiment?.variant?.id ?: "UNK"),
                )
            )
        }
        // The dismissal that follows a leave_review tap is skipped here; any other close counts as
        // a decline.
        handler.onDismiss { info, _ ->
            if (!leftReview) sendReviewEvent(
                "no_thanks_tapped",
                bundleOf(
                    "cp_method" to "sw",
                    "cp_trigger" to trigger,
                    "cp_paywall_id" to info.identifier,
                    "cp_paywall_name" to info.name,
                )
            )
        }
        handler.onCustomCallback { callback ->
            if (callback.name == "leave_review") {
                leftReview = true
                openPlayStoreForReview()
                sendReviewEvent(
                    "leave_review_tapped",
                    bundleOf("cp_method" to "sw", "cp_trigger" to trigger)
                )
                onLeaveReviewTapped()
            }
            // Every custom callback, including names other than leave_review, is answered with
            // success and an empty map, so the paywall never sees a failure.
            CustomCallbackResult.success(emptyMap())
        }
        Superwall.instance.register("review_popup", params = emptyMap(), handler = handler) { }
    }

    /**
     * Called by Superwall as the delegate; the event is wrapped so that events from either source
     * go through handleEvent.
     */
    override fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {
        val event = MonetizationEventWrapper.fromSuperwallEvent(eventInfo)
        handleEvent(event)
    }

    /**
     * Events without a Superwall payload are ignored. An event can be sent twice: once from
     * buildAnalyticsEvent when it returns a triple, and again under its raw name in the final
     * else. TransactionComplete also goes to Kochava and then reaches that else.
     */
    override fun handleEvent(event: MonetizationEventWrapper) {
        if (event.hasSuperwallEvent()) {
            LogUtility.log(this, "Should handle superwall event -> ${event.superwallEvent}")
            val superwallEvent = event.superwallEvent!!
            val analyticsData = event.buildAnalyticsEvent()
            if (analyticsData != null) {
                AnalyticsUtils.instance.sendEventParams(
                    AnalyticsEvent.Builder()
                        .name(analyticsData.first)
                        .targetBundle(analyticsData.second)
                        .shouldRefreshParams(analyticsData.third)
                        .build()
                )
            }
            val sweEvent = superwallEvent.event
            if (sweEvent is SuperwallEvent.TransactionComplete) {
                KochavaUtility.instance.trackPurchase(
                    sweEvent.product.productIdentifier,
                    sweEvent.product.price.toDouble(),
                    sweEvent.product.currencyCode,
                    sweEvent.product.productIdentifier,
                    sweEvent.product.hasFreeTrial
                )
            }
            when (sweEvent) {
                is SuperwallEvent.PaywallClose -> {
                    when (sweEvent.paywallInfo.closeReason) {
                        is PaywallCloseReason.ForNextPaywall -> {
                            // When a paywall closes only to show another, the pending purchase
                            // flow stays open until the last paywall closes.
                            LogUtility.log(this, "Skipping dismiss callback for ForNextPaywall close")
                        }
                        else -> {
                            callbackOnPaywallDismiss()
                        }
                    }
                }
                is SuperwallEvent.Restore -> {
                    val restoreForceEnabledCheck = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
                    // Restore events call the restore hook only when the forceRestore remote test
                    // reads exactly "yes"; otherwise they are dropped here.
                    if(restoreForceEnabledCheck?.value == "yes") {
                        onRestoreDetectedCallback?.invoke()
                    }
                }
                else -> {
                    val rawName = superwallEvent.event.rawName
                    AnalyticsUtils.instance.sendEventParams(
                        AnalyticsEvent.Builder().name(rawName).shouldRefreshParams(true).build()
                    )
                }
            }
        }
    }

    /**
     * Passes whether the user is now ACTIVE to the pending hook, then resets the hook so later
     * closes do not call it again. The final status read is run for its side effect of notifying
     * onSubscriptionUpdate; its result is discarded.
     */
    override fun callbackOnPaywallDismiss() {
        val isActive = (this.subscriptionStatus() == SubStatus.ACTIVE)
        onPaywallClosedOrPurchaseCallback(isActive)
        onPaywallClosedOrPurchaseCallback = {}
        this.subscriptionStatus()
    }

}
