/*
 * Coordinates app start-up and the screens that depend on it. `init` hands the onboarding and
 * review UI configs to their managers and sets status to loading. A background coroutine then
 * waits for internet, unless offline Pro is already found, and starts remote config, Kochava when
 * a GUID is set, and the monetization interface. Remote config and monetization report back
 * through `remoteConfigDone` and `monetizationDone`, which write into the status flow that callers
 * observe. The paywall, onboarding and review methods all read `PaywallTracker.fragmentManager`
 * and take their fallback path when it is null or its state is already saved.
 */
package com.quanorex.FennoDorAndroid

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.analytics.KochavaUtility
import com.quanorex.FennoDorAndroid.general.model.ExternalUrlConfig
import com.quanorex.FennoDorAndroid.general.utils.AppLifecycleObserver
import com.quanorex.FennoDorAndroid.general.utils.AppTerminationService
import com.quanorex.FennoDorAndroid.general.utils.PaywallTracker
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.logging.model.LogType
import com.quanorex.FennoDorAndroid.model.SmFlowStatus
import com.quanorex.FennoDorAndroid.model.UserProStatus
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus
import com.quanorex.FennoDorAndroid.monetization.AppConfig
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.implementations.SuperwallUtility
import com.quanorex.FennoDorAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallConfig
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.monetization.model.RemoteConfig
import com.quanorex.FennoDorAndroid.monetization.utility.ConnectionManager
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingUiConfig
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingUtility
import com.quanorex.FennoDorAndroid.review.ReviewManager
import com.quanorex.FennoDorAndroid.review.ReviewUiConfig
import com.quanorex.FennoDorAndroid.splash.SplashUiConfig
import com.quanorex.FennoDorAndroid.splash.dialog.NoConnectionDialog
import com.quanorex.FennoDorAndroid.support.SMSupportFormDialog
import com.quanorex.FennoDorAndroid.support.SupportAttachment
import com.quanorex.FennoDorAndroid.support.ZendeskSupportService
import com.superwall.sdk.Superwall
import com.superwall.sdk.config.models.ConfigurationStatus
import com.superwall.sdk.paywall.presentation.CustomCallback
import com.superwall.sdk.paywall.presentation.CustomCallbackResult
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

/**
 * Implements InitCallbackInterface so that `init` can pass `this` to remote config and
 * monetization set-up, which report completion and subscription changes back through the
 * overridden callbacks.
 */
class SmFlowManager : InitCallbackInterface {
    companion object {

        // singleton instance shared by all callers
        @JvmField val instance = SmFlowManager()
        /**
         * Returns the same object as `instance`, for callers that use a getter.
         */
        fun getInstance() = instance
    }

    /**
     * Set on each `init` and passed again by the no-connection retry, so a retried init keeps the
     * caller's old-user flag.
     */
    private var oldUser: Boolean = false
    /**
     * Set only by `initForTesting`. Here it is only returned by `monetizationDebug`.
     */
    private var testingMonetization: Boolean = false
    /**
     * When true, `showOnboardingIfNeeded` re-enters the onboarding branch even after onboarding
     * was shown.
     */
    private var testingOnboarding: Boolean = false
    /**
     * When true, `showReviewIfNeeded` passes force-showing to ReviewManager whatever the caller
     * asks.
     */
    private var testingReview: Boolean = false

    /**
     * These builders are returned mutable by the config accessors. The config getters build a new
     * config on each call, so later edits show up there.
     */
    private val reviewUiBuilder = ReviewUiConfig.Builder()
    /**
     * Built once at the start of `init` and handed to OnBoardingUtility, so edits made later are
     * not passed on by this class.
     */
    private val onBoardingConfigBuilder = OnBoardingUiConfig.Builder()
    private val splashUiConfigBuilder = SplashUiConfig.Builder()
    private val externalUrlConfigBuilder = ExternalUrlConfig.Builder()
    private val nativePaywallConfigBuilder = NativePaywallConfig.Builder()
    internal val remoteConfigBuilder = RemoteConfig.Builder()
    /**
     * Unique by `value`. Seeded by `initConfigsAndPlacements` and handed to `initAllPlacements`
     * after monetization completes and after a Superwall rebind. Nothing here removes entries.
     */
    private val monetizationPlacements = arrayListOf<PlacementCheckAction>()

    /**
     * Starts as a default `SmFlowStatus()`. `init` sets it to loading, the no-connection path sets
     * it to networkError, and the two update helpers replace single fields.
     */
    private val status = MutableStateFlow(SmFlowStatus())
    /**
     * Written only by `onSubscriptionUpdate`; exposed read-only as `currentProStatus`.
     */
    private val proStatus = MutableStateFlow(UserProStatus())

    /**
     * Always the first entry of `nativeProductIds` after `init` has parsed its input.
     */
    var nativeProductId: String = "pro_subs"
        private set
    var nativeProductIds: List<String> = listOf("pro_subs")
        private set
    /**
     * Stored for readers. The no-connection retry re-passes the `superwallKey` argument captured
     * by `init`, not this field.
     */
    var superwallApiKey: String = ""
        private set
    var appVersion: String = "unk"
        private set
    /**
     * Holds "unk" until `init` runs. It is used in the Play subscriptions link and as the app id
     * sent with support tickets.
     */
    private var appPackageName: String = "unk"

    /**
     * Reset at each `init`. The loading-time analytics param in `monetizationDone` is measured
     * from it.
     */
    private var startInitTime = Date()

    private fun updateMonetizationStatus(newStatus: BaseStatus) {
        // `copy` keeps every other field and replaces only the monetization part. Assigning a new
        // value is what makes the flow emit.
        status.value = status.value.copy(monetizationStatus = newStatus)
    }

    private fun updateRemoteConfigStatus(newStatus: BaseStatus) {
        status.value = status.value.copy(remoteConfigStatus = newStatus)
    }

    private fun addPlacementIfNotThere(placement: PlacementCheckAction) {
        // Matches on `value`, not identity, so the first placement with a given value wins and
        // later duplicates are ignored.
        if (monetizationPlacements.firstOrNull { it.value == placement.value } == null) {
            monetizationPlacements.add(placement)
        }
    }

    /**
     * Adds in list order, skipping any whose `value` is already present.
     */
    fun addPlacementIfNotThere(placements: List<PlacementCheckAction>) {
        for (placement in placements) {
            addPlacementIfNotThere(placement)
        }
    }

    fun analyticsUserId(): String {
        return AnalyticsUtils.getInstance().currentUserId()
    }

    // synchronous offline-cache check; returns true when a feature is blocked
    fun checkPlacementBlocked(placement: PlacementCheckAction): Boolean {
        return UserSubStatus.getInstance().checkFeatureBlockedOffline(placement)
    }

    // suspend variant of checkPlacementBlocked
    suspend fun checkPlacementBlockedLive(action: PlacementCheckAction): Boolean {
       return UserSubStatus.getInstance().checkFeatureBlockedLive(action)
    }

    // hands an AppConfig to remote config after a 4s delay
    fun createAppConfig(context: Context, config: AppConfig, id: String) {
        // Firebase is initialized before the delayed launch. The coroutine runs in a fresh Default
        // scope, so nothing here cancels it or reports its result.
        FirebaseApp.initializeApp(context)
        CoroutineScope(Dispatchers.Default).launch {
            delay(4000)
            RemoteConfigUtility.getInstance().createRemoteConfig(config, id)
        }
    }

    // duplicates an existing remote config doc under a new id after a fixed delay
    fun duplicateAppConfig(context: Context, oldId: String, newId: String) {
        // Same pattern as `createAppConfig`: Firebase is set up first, then a fire-and-forget
        // duplication runs on Default after 4000 ms.
        FirebaseApp.initializeApp(context)
        CoroutineScope(Dispatchers.Default).launch {
            delay(4000)
            RemoteConfigUtility.getInstance().duplicateRemoteConfig(oldId, newId)
        }
    }

    // overrides the current user to the free (non-pro) state for testing
    fun forceFreeForTesting() {
        UserSubStatus.getInstance().forceFreeFromTest()
    }

    // overrides the current user to the pro state for testing
    fun forceProForTesting() {
        UserSubStatus.getInstance().forceProFromTest()
    }

    /**
     * Returns the PaywallTracker object itself. The show methods here read its `fragmentManager`.
     */
    fun generateActivityTracker(): PaywallTracker {
        return PaywallTracker
    }

    /**
     * A new observer is created on every call.
     */
    fun generateAppLifecycleObserver(): AppLifecycleObserver {
        return AppLifecycleObserver()
    }

    /**
     * Read-only view over `proStatus`; each access wraps it again, but every view observes the
     * same state.
     */
    val currentProStatus: StateFlow<UserProStatus> get() {
        return proStatus.asStateFlow()
    }

    val currentStatus: StateFlow<SmFlowStatus> get() {
        return status.asStateFlow()
    }

    /**
     * Delegates to UserSubStatus, which owns the per-placement counters.
     */
    fun getLibraryCounterForPlacement(placement: PlacementCheckAction): Int {
        return UserSubStatus.getInstance().getCounterForPlacement(placement)
    }

    val nativePaywallConfig: NativePaywallConfig get() {
        return nativePaywallConfigBuilder.build()
    }

    val splashUiConfig: SplashUiConfig get() {
        return splashUiConfigBuilder.build()
    }

    val urlConfig: ExternalUrlConfig get() {
        return externalUrlConfigBuilder.build()
    }

    // handles a deep-link QR code uri
    fun handleQrCode(uri: Uri) {
        UserSubStatus.getInstance().handleQr(uri)
    }

    // boots the manager: sets up firebase, analytics, monetization, remote config, and kochava
    @JvmOverloads
    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String = "pro_subs",
        superwallKey: String = "",
        isOldUser: Boolean = false,
        useLibraryToSaveCounters: Boolean = false,
        superwallChecksOffline: Boolean = true
    ) {
        // Runs first so the current onboarding and review builders are handed over and the default
        // placements are seeded. On a retried init the placement dedupe keeps the list unchanged.
        initConfigsAndPlacements()
        this.oldUser = isOldUser

        // parse the comma-separated native product ids; the first one is the main product id,
        // falling back to "pro_subs" when none is given
        val parsedIds = nativeProductId.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf("pro_subs") }
        // Example: " a, ,b " gives ["a","b"], so `nativeProductId` is "a". Both "" and "," filter
        // to empty and fall back to ["pro_subs"].
        this.nativeProductIds = parsedIds
        this.nativeProductId = parsedIds.first()
        this.superwallApiKey = superwallKey
        this.appVersion = appVersion
        this.appPackageName = application.packageName
        // Observers see loading from here on. The outer catch below only logs, so status stays
        // loading if the set-up before the init coroutine throws.
        status.value = SmFlowStatus.loading()
        // This catch covers only the synchronous set-up. The launched coroutine has its own
        // handler, because exceptions thrown inside it do not reach here.
        try {
            // Reset per call, so after a retry the loading time counts from the retry.
            startInitTime = Date()
            FirebaseApp.initializeApp(application)
            AnalyticsUtils.getInstance().init(application, appVersion)

            try {
                // starts the service that observes app termination
                application.startService(Intent(application, AppTerminationService::class.java))
            } catch (e: Throwable) {
                // don't block init on a missing service
            }

            // Onboarding and review state are prepared synchronously, before any network wait, so
            // the show methods can query them early.
            OnBoardingUtility.getInstance().initShowOnboarding(application)
            ReviewManager.getInstance().initInstance(application)

            // Fresh scope on Default. Its job is not kept, so a second `init` starts another
            // coroutine alongside any still running.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // fast path: if we have offline Pro for the current user, skip network waits
                    val alreadyPro = UserSubStatus.getInstance().checkOfflinePro(application)
                    if (!alreadyPro) {
                        // Only reached when no offline Pro was found. When this returns false,
                        // remote config and monetization are not started at all.
                        val online = ConnectionManager.awaitInternet(application)
                        if (!online) {
                            LogUtility.error(this@SmFlowManager, "No internet after retries")
                            // Suspends while polling for a usable fragment manager, sets status to
                            // networkError, and shows a dialog whose retry calls `init` again.
                            showNoConnectionDialogWhenReady(application, appVersion, superwallKey, useLibraryToSaveCounters, superwallChecksOffline)
                            return@launch
                        }
                    }

                    // The remote config builder is built at this moment, so edits made through
                    // `remoteConfig()` before this point are included.
                    RemoteConfigUtility.getInstance()
                        .initConfig(application, remoteConfigBuilder.build(), this@SmFlowManager)

                    // init Kochava right after Remote Config when a GUID is configured
                    val rc = RemoteConfigUtility.getInstance()
                    // `kochavaGuid` and `isUsingSuperwall` are read right after `initConfig`
                    // returns, so they reflect whatever it has loaded by then.
                    val guid = rc.kochavaGuid
                    if (!guid.isNullOrEmpty()) {
                        KochavaUtility.getInstance().init(application, guid)
                    }

                    // `isUsingSuperwall()` selects the monetization implementation, and `this`
                    // receives `monetizationDone` and subscription updates.
                    UserSubStatus.getInstance().initMonetizationInterface(
                        application,
                        rc.isUsingSuperwall(),
                        this@SmFlowManager,
                        useLibraryToSaveCounters,
                        superwallChecksOffline
                    )
                } catch (t: Throwable) {
                    // Logged, and each part still loading is marked failed, so observers stop waiting.
                    t.printStackTrace()
                    LogUtility.error(this@SmFlowManager, "init coroutine threw: ${t.message}")
                    // Only parts still Loading are changed. If remote config already reported Done
                    // and monetization was still loading, only monetization becomes Error.
                    if (status.value.remoteConfigStatus is BaseStatus.Loading) updateRemoteConfigStatus(BaseStatus.Error("remote_config_error"))
                    if (status.value.monetizationStatus is BaseStatus.Loading) updateMonetizationStatus(BaseStatus.Error("monetization_error"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtility.error(this@SmFlowManager, "Error while initiating!")
        }
    }

    /**
     * The three flags persist until called again; nothing in `init` resets them.
     */
    fun initForTesting(showOnboarding: Boolean, showReview: Boolean, monetizationDebug: Boolean) {
        testingOnboarding = showOnboarding
        testingReview = showReview
        testingMonetization = monetizationDebug
    }

    /**
     * Maps each LogType to the matching LogUtility level; MESSAGE is the default.
     */
    fun log(caller: Any, text: Any?, type: LogType = LogType.MESSAGE) {
        when (type) {
            LogType.ERROR -> LogUtility.error(caller, text)
            LogType.MESSAGE -> LogUtility.log(caller, text)
            LogType.WARNING -> LogUtility.warning(caller, text)
        }

    }

    fun monetizationDebug(): Boolean {
        return testingMonetization
    }

    /**
     * Compares the remote config assignment with the interface UserSubStatus is using, and returns
     * without change when they agree. Switching to native is immediate. Switching to Superwall
     * suspends until its init callback fires, and on failure leaves the current interface in
     * place.
     */
    private suspend fun rebindToCurrentAssignment(application: Application) {
        val shouldUseSuperwall = RemoteConfigUtility.getInstance().isUsingSuperwall()
        val isUsingSuperwall = UserSubStatus.getInstance().usingSuperwall()
        if (shouldUseSuperwall == isUsingSuperwall) return
        if (!shouldUseSuperwall) {
            UserSubStatus.getInstance().setMonetizationInterface(NativeMonetization.getInstance())
            LogUtility.log(this, "Rebind → NativeMonetization (instant swap)")
        } else {
            LogUtility.log(this, "Rebind → SuperwallUtility (running async init)")
            // Bridges the callback into the suspend function. The coroutine resumes with the
            // Boolean passed to the callback.
            val ok = suspendCancellableCoroutine<Boolean> { cont ->
                UserSubStatus.getInstance().initSuperwallForRebind(application) { v ->
                    cont.resume(v)
                }
            }
            if (!ok) {
                LogUtility.error(this, "SuperwallUtility.init failed during rebind; staying on NativeMonetization")
                return
            }
            // short pause before switching to Superwall
            delay(2000)
            // publish the interface and hydrate placements
            UserSubStatus.getInstance().setMonetizationInterface(SuperwallUtility.getInstance())
            SuperwallUtility.getInstance().initAllPlacements(monetizationPlacements)
            LogUtility.log(this, "Rebind → SuperwallUtility complete")
        }
    }

    /**
     * Polls up to 50 times at 200 ms, about 10 s, for a fragment manager whose state is not saved.
     * Each attempt reads `PaywallTracker.fragmentManager` again, because the current activity can
     * change while waiting.
     */
    internal suspend fun showNoConnectionDialogWhenReady(application: Application, appVersion: String, superwallKey: String, useLibraryToSaveCounters: Boolean, superwallChecksOffline: Boolean) {
        for (i in 0 until 50) {
            val fm = PaywallTracker.fragmentManager
            if (fm != null && !fm.isStateSaved) {
                // The status write and the dialog show run on Main, since DialogFragment.show must
                // be called there.
                withContext(Dispatchers.Main) {
                    status.value = SmFlowStatus.networkError()
                    val dialog = NoConnectionDialog {
                        // Retry re-runs init with the parsed ids joined back, so ["a","b"] is
                        // passed as "a,b", and with the same old-user and monetization flags.
                        init(application, appVersion, nativeProductIds.joinToString(","), superwallKey, oldUser, useLibraryToSaveCounters, superwallChecksOffline)
                    }
                    // Returns after showing, so the fallback below runs only when every attempt
                    // fails.
                    dialog.show(fm, "NoConnectionDialog")
                }
                return
            }
            delay(200)
        }
        // fallback after ~10s without a usable fragment manager
        status.value = SmFlowStatus.networkError()
        LogUtility.error(this, "fragmentManager never available; status=networkError")
    }

    //called when monetization stuff is ready
    override fun monetizationDone(success: Boolean) {
        // Runs off the caller's thread on Default, so the waits below do not block the reporting
        // code.
        CoroutineScope(Dispatchers.Default).launch {
            // The Superwall wait applies only when Superwall is both the active interface and
            // initialized. Otherwise the fixed delay below is used.
            if (UserSubStatus.getInstance().usingSuperwall() && Superwall.initialized) {
                // wait up to 5s for Superwall to reach a configured or failed state
                withTimeoutOrNull(5.seconds) {
                    // On timeout `withTimeoutOrNull` returns null and the code carries on, as it
                    // does when the state is Failed.
                    Superwall.instance.configurationStateListener
                        .first { it == ConfigurationStatus.Configured || it == ConfigurationStatus.Failed }
                }
            } else {
                // non-Superwall path: fixed 2s wait
                delay(2000)
            }
            // Post-init work and placement set-up run before the status update, so observers see
            // Done or Error only after placements were initialized.
            UserSubStatus.getInstance().afterInitCompleted()
            UserSubStatus.getInstance().initAllPlacements(monetizationPlacements)
            updateMonetizationStatus(if (!success) BaseStatus.Error("monetization_error") else BaseStatus.Done())
            val analyticsEvent = AnalyticsEvent.Builder()
                .name("ce_splash_continue_appeared")
                .params(mapOf("cp_loading_time" to (Date().time - startInitTime.time).toInt()))
                .build()
            sendAnalyticsEvent(analyticsEvent)
        }
    }

    /**
     * Returns the live builder. The `nativePaywallConfig` property builds from it on each access.
     */
    fun nativePaywallConfig(): NativePaywallConfig.Builder {
        return nativePaywallConfigBuilder
    }

    override fun onSubscriptionUpdate(newProStatus: UserProStatus) {
        // Every update replaces the whole pro status value.
        proStatus.value = newProStatus
    }

    fun onboardingConfig(): OnBoardingUiConfig.Builder {
        return onBoardingConfigBuilder
    }

    fun openLink(context: Context, url: String) {
        // Unlike the other launchers here, `startActivity` is not wrapped, so an
        // ActivityNotFoundException reaches the caller.
        val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val extras = Bundle()
        extras.putBoolean("new_window", true) //new window
        myIntent.putExtras(extras)
        context.startActivity(myIntent)

    }

    fun openUserSubscriptions(context: Context) {
        try {
            // Before `init` runs, the package parameter in this link is "unk". Failures to start
            // the activity are only printed.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=$appPackageName")
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns whatever raw map RemoteConfigUtility holds, which may be null.
     */
    fun originalRemoteConfigDoc(): Map<String, Any?>? {
        return RemoteConfigUtility.getInstance().rawConfigData()
    }

    fun overrideRemoteTest(context: Context, newTest: RemoteTest) {
        // Saves the debug override through the current config; `context` is used for that storage.
        RemoteConfigUtility.getInstance().config.setUpTestsFromSavedDebug(context, newTest)
    }

    fun readRemoteTest(remoteTest: RemoteTest): RemoteTest {
        // Falls back to the given test when remote config has no value for it.
        return RemoteConfigUtility.getInstance().readRemoteTestValue(remoteTest) ?: remoteTest
    }

    fun remoteConfig(): RemoteConfig.Builder {
        return remoteConfigBuilder
    }

    override fun remoteConfigDone(newStatus: BaseStatus) {
        // Writes into the shared singleton's status.
        instance.updateRemoteConfigStatus(newStatus)
    }

    // clears onboarding/review state
    fun resetAll() {
        // Clears onboarding and review state only. Monetization and remote config are left as they
        // are.
        OnBoardingUtility.getInstance().resetAll()
        ReviewManager.getInstance().resetAll()
    }

    // tears down monetization + prefs, then rebinds and forces user back to free
    suspend fun resetForTesting(application: Application) {
        // reset Superwall first when it is the active monetization
        if (UserSubStatus.getInstance().usingSuperwall()) {
            // A failed Superwall reset is logged and the reset of the other managers still
            // continues.
            try {
                Superwall.instance.reset()
            } catch (e: Exception) {
                LogUtility.error(this, "Superwall.reset() failed: ${e.message}")
            }
        }
        // Managers are reset before the rebind, so the rebind reads the assignment from the reset
        // remote config. Forcing free comes last and so acts on whichever interface ends up bound.
        OnBoardingUtility.getInstance().resetForTesting()
        UserSubStatus.getInstance().resetForTesting()
        RemoteConfigUtility.getInstance().resetForTesting()
        ReviewManager.getInstance().resetAll()
        rebindToCurrentAssignment(application)
        // the user ends up free after a reset
        UserSubStatus.getInstance().forceFreeFromTest()
    }

    fun restorePurchase(onDone: () -> Unit = {}) {
        // `onDone` defaults to a no-op, and the call is passed on to UserSubStatus.
        UserSubStatus.getInstance().restorePurchase(onDone)
    }

    fun reviewApiCalled(): Boolean {
        // Reports ReviewManager's `didRateApp` flag as is.
        return ReviewManager.getInstance().didRateApp
    }

    fun reviewConfig(): ReviewUiConfig.Builder {
        return reviewUiBuilder
    }

    fun sendAnalyticsEvent(event: AnalyticsEvent) {
        AnalyticsUtils.getInstance().sendEventParams(event)
    }

    fun sendSupportEmail(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // `urlConfig` is built fresh, so the address reflects the latest edits to the URL builder.
        // A missing mail app is caught and printed.
        intent.setData(Uri.parse("mailto:${urlConfig.getEmail()}"))
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // no mail app to take the intent
            e.printStackTrace()
        }
    }

    // shows the onboarding flow that matches current remote-config assignment (web/native/superwall)
    // returns true only if an onboarding screen is actually being shown
    fun showOnboardingIfNeeded(
        forcingSuperwallOnboarding: Boolean? = null,
        onDone: (() -> Unit)? = null
    ): Boolean {
        // A non-null argument overrides the remote config assignment, for example true forces the
        // Superwall path.
        val usingSuperwallOnboarding =
            forcingSuperwallOnboarding ?: RemoteConfigUtility.getInstance().isUsingSuperwall()
        val frag = PaywallTracker.fragmentManager
        // A missing or state-saved fragment manager blocks only the native path. The Superwall
        // path continues and may pass a null fragment manager.
        if ((frag == null || frag.isStateSaved) && !usingSuperwallOnboarding) {
            log(this, "No fragment manager found for OnBoarding", LogType.ERROR)
            return false
        }
        // On the first call, or when testing, the shown flag is set before anything is displayed.
        if (!OnBoardingUtility.getInstance().initialPaywallShowed || testingOnboarding) {
            OnBoardingUtility.getInstance().initialPaywallShowed = true
            if (!OnBoardingUtility.getInstance().didShowWebOnboarding || testingOnboarding) {
                // Marks onboarding as shown before launching it, so a later call takes the
                // after-splash paywall branch.
                OnBoardingUtility.getInstance().saveOnboardingShown()
                if (usingSuperwallOnboarding) {
                    //superwall onboarding
                    log(this, "Showing superwall OnBoarding")
                    UserSubStatus.getInstance().launchPurchaseFlow(
                        frag,
                        PlacementCheckAction.afterSplashPaywallAndOnboarding(),
                        {
                            sendAnalyticsEvent(
                                AnalyticsEvent.Builder().name("ce_splash_move_to_home").build()
                            )
                            onDone?.invoke()
                        },
                        true
                    )
                    return true
                } else {
                    log(this, "Showing native OnBoarding")
                    // `frag` is non-null here, because the check above returns early on the native
                    // path when it is null or state-saved.
                    OnBoardingUtility.getInstance().showOnBoarding(frag!!, onDone)
                    return true
                }
            } else { // already showed web onboarding so it's not available
                log(this, "OnBoarding already shown. Skipped. Showing after splash")
                UserSubStatus.getInstance().launchPurchaseFlow(
                    frag,
                    PlacementCheckAction.afterSplashPaywall(),
                    {
                        sendAnalyticsEvent(
                            AnalyticsEvent.Builder().name("ce_splash_move_to_home").build()
                        )
                        onDone?.invoke()
                    },
                    true
                )
                // Returns false even though an after-splash paywall is launched; the result
                // reports only whether onboarding was shown.
                return false
            }
        }
        if (!testingOnboarding) {
            // Reached when onboarding was already handled; shows the plain after-splash paywall
            // and reports move-to-home when it is done.
            UserSubStatus.getInstance().launchPurchaseFlow(
                frag,
                PlacementCheckAction.afterSplashPaywall(),
                {
                    sendAnalyticsEvent(
                        AnalyticsEvent.Builder().name("ce_splash_move_to_home").build()
                    )
                    onDone?.invoke()

                },
                true
            )
        }
        return false
    }

    // shows the paywall for a placement using the active monetization interface
    @JvmOverloads
    fun showPaywall(
        placement: PlacementCheckAction,
        onDone: (Boolean) -> Unit,
        shouldCallDoneOnDismiss: Boolean = false,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)? = null
    ) {
        val frag = PaywallTracker.fragmentManager
        // Without a usable fragment manager, `onDone(false)` is called at once and no paywall is
        // launched.
        if (frag == null || frag.isStateSaved) {
            log(this, "No fragment manager found for Paywall", LogType.ERROR)
            onDone(false)
            return
        }
        UserSubStatus.getInstance().launchPurchaseFlow(
            frag,
            placement,
            onDone,
            shouldCallDoneOnDismiss,
            customCallback
        )
    }

    /**
     * Without a usable fragment manager the fallback runs instead. Otherwise ReviewManager
     * decides, with `forceShowing` or the testing flag forcing the dialog.
     */
    fun showReviewIfNeeded(
        action: PlacementCheckAction,
        forceShowing: Boolean = false,
        fallback: () -> Unit
    ) {
        val frag = PaywallTracker.fragmentManager
        if (frag == null || frag.isStateSaved) {
            log(this, "No fragment manager found for ReviewDialog", LogType.ERROR)
            fallback()
        } else {
            ReviewManager.getInstance().showReview(
                frag, (testingReview || forceShowing), action, fallback
            )
        }
    }

    @JvmOverloads
    fun showSupportView(
        activity: Activity,
        zendeskAppName: String,
        appId: String,
        @DrawableRes iconRes: Int? = null
    ) {
        // the support dialog needs a FragmentActivity
        val fragmentActivity = activity as? FragmentActivity
        // A non-FragmentActivity is only logged, and no dialog is shown.
        if (fragmentActivity == null) {
            Log.e("SmFlowManager", "showSupportView: activity is not a FragmentActivity — cannot show support dialog.")
            return
        }
        SMSupportFormDialog.show(fragmentActivity, zendeskAppName, appId, iconRes)
    }

    fun showingTestLabels(): Boolean {
        // Compares with true, so a null `hideTestLabels` still shows labels.
        return RemoteConfigUtility.getInstance().config.hideTestLabels != true
    }

    fun splashConfig(): SplashUiConfig.Builder {
        return splashUiConfigBuilder
    }

    // builds and submits a Zendesk support ticket using the configured SupportConfig
    suspend fun submitSupportRequest(
        context: Context,
        subject: String?,
        description: String?,
        email: String?,
        name: String?,
        attachments: List<SupportAttachment>,
        topic: String? = null
    ): ZendeskSupportService.SubmitResult {
        // When remote config has no support config, an empty Zendesk app name is passed.
        val supportConfig = RemoteConfigUtility.getInstance().config.supportConfig
        return ZendeskSupportService.submit(
            context,
            supportConfig?.zendeskAppName ?: "",
            appPackageName,
            subject,
            description,
            email,
            name,
            attachments,
            topic
        )
    }

    fun updateKochavaConsent(granted: Boolean) {
        // Consent is forwarded even if Kochava was not initialized because no GUID was set.
        KochavaUtility.getInstance().updateConsent(granted)
    }

    fun updateLibraryCounterForPlacement(placement: PlacementCheckAction, value: Int) {
        // Writes the counter that `getLibraryCounterForPlacement` reads back.
        UserSubStatus.getInstance().updateCounterForPlacement(placement, value)
    }

    fun urlsConfig(): ExternalUrlConfig.Builder {
        return externalUrlConfigBuilder
    }

    fun userIsOld(): Boolean {
        // Returns the value passed to the latest `init`, or false before any call.
        return oldUser
    }

    /**
     * Builds the onboarding and review configs from their builders at this moment and adds the two
     * after-splash placements. The dedupe makes repeated calls add nothing new.
     */
    private fun initConfigsAndPlacements() {
        OnBoardingUtility.getInstance().initOnboardingUi(onBoardingConfigBuilder.build())
        ReviewManager.getInstance().initReviewUi(reviewUiBuilder.build())
        addPlacementIfNotThere(listOf(
            PlacementCheckAction.afterSplashPaywall(),
            PlacementCheckAction.afterSplashPaywallAndOnboarding()
        ))
    }

}
