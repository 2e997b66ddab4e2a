/*
 * Decides at runtime whether the user counts as pro, and sends paywall launches and feature-gate
 * checks to whichever monetization backend finished initializing. When Superwall is requested, its
 * onDone always goes on to initialize the native backend, and passes the init callback on only if
 * Superwall failed, so native acts as the reporting fallback. Pro state combines the active
 * backend's status, the native backend's status and a cached boolean kept in "config_shared"
 * preferences. Those preferences are opened only by checkOfflinePro; until then reads return
 * defaults and writes are dropped. Per-placement counters live in a separate "lib_inter_counters"
 * file and can be copied into a placement's dynamic parameter before each check.
 */
package com.quanorex.FennoDorAndroid.monetization

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.model.UserProStatus
import com.quanorex.FennoDorAndroid.model.initstatus.ProReason
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.implementations.SuperwallUtility
import com.quanorex.FennoDorAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.FennoDorAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.FennoDorAndroid.monetization.interfaces.SubStatus
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationInitData
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingUtility
import com.quanorex.FennoDorAndroid.review.ReviewManager
import com.superwall.sdk.Superwall
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.CustomCallback
import com.superwall.sdk.paywall.presentation.CustomCallbackResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Main entry to check for the user's monetization status at runtime and more
 *
 */
class UserSubStatus {

    /**
     * Stored so the rebind path and onOwnershipDetected can still forward subscription updates
     * after the first init.
     */
    var initCallbackInterface: InitCallbackInterface? = null
    /**
     * Stays null until a backend's onDone reports success; while null, gate checks return false
     * and launchPurchaseFlow calls onDone(false) at once.
     */
    var monetizationInterface: MonetizationInterface? = null
    val tag = "UserSubscriptions"
    /**
     * Cached pro value; null means not yet computed, so userIsPro fills it on its next call;
     * onOwnershipDetected, forceFreeFromTest and resetForTesting overwrite it.
     */
    var offlineSubscriptionPro: Boolean? = null
    /**
     * -1 marks an unknown install time; both install-date comparisons skip the cutoff check while
     * it holds -1.
     */
    var firstInstallTimestamp = -1L
    /**
     * Assigned only in checkOfflinePro; every use goes through a safe call, so before that call
     * reads yield false or -1 and edits are skipped.
     */
    var configSharedPrefs: SharedPreferences? = null
    /**
     * Holds one Int per placement, keyed by the placement's valueName.
     */
    var placementsInternalSharedPrefs: SharedPreferences? = null
    /**
     * When true, the stored counter is injected as the placement's dynamic parameter before each
     * check or launch.
     */
    var useLibraryInternalCounters = false

    companion object {

        /**
         * One shared instance; getInstance returns this same object, so all callers share the
         * cached pro state.
         */
        @JvmField val instance = UserSubStatus()

        fun getInstance(): UserSubStatus {
            return instance
        }
    }

    /*MONETIZATION INIT*/

    /**
     * First init of the library.
     */
    fun initMonetizationInterface(
        application: Application,
        usingSuperwall: Boolean,
        initCallbackInterface: InitCallbackInterface,
        useLibraryToManagePlacementsCounters: Boolean = false,
        superwallChecksOffline: Boolean = true
    ) {
        this.initCallbackInterface = initCallbackInterface
        // Opened before any backend init starts, so the counter helpers work during init; before
        // this call getCounterForPlacement returns 0.
        placementsInternalSharedPrefs =
            application.getSharedPreferences("lib_inter_counters", Context.MODE_PRIVATE)
        useLibraryInternalCounters = useLibraryToManagePlacementsCounters

        if (usingSuperwall) {
            val monetizationDetail = MonetizationInitData(
                application = application,
                superwallChecksOffline = superwallChecksOffline,
                onDone = {
                    if (it) {
                        // On success Superwall becomes the active backend before monetizationDone
                        // fires, and the native backend is still initialized but with a null
                        // callback, so it neither replaces the interface nor reports completion;
                        // on failure native gets the callback and takes over.
                        monetizationInterface = SuperwallUtility.getInstance()
                        userFirstInstallDate(application)

                        initCallbackInterface.monetizationDone(true)
                    }
                    initNativeMonetization(
                        application,
                        if (it) null else initCallbackInterface,
                        superwallChecksOffline
                    )
                },
                onSubscriptionUpdate = {
                    initCallbackInterface.onSubscriptionUpdate(
                        it
                    )
                },
                onRestoreDetected = { forceProFromRestore() },
                getUserProStatus = {
                    return@MonetizationInitData userIsPro()
                },
            )
            // Completion arrives asynchronously through onDone above, not through a return value.
            SuperwallUtility.getInstance().init(monetizationDetail)
        } else
            initNativeMonetization(application, initCallbackInterface, superwallChecksOffline)
    }

    /**
     * Always sets up the native backend's ownership and restore hooks; whether it becomes the
     * active backend and reports back depends on receiving a non-null callback.
     */
    private fun initNativeMonetization(
        application: Application,
        initCallbackInterface: InitCallbackInterface?,
        superwallChecksOffline: Boolean
    ) {
        val monetizationDetail = MonetizationInitData(
            application = application,
            superwallChecksOffline = superwallChecksOffline,
            onDone = {
                if (it && initCallbackInterface != null) {
                    monetizationInterface = NativeMonetization.getInstance()
                    userFirstInstallDate(application)
                    initCallbackInterface.monetizationDone(true)
                } else {
                    initCallbackInterface?.monetizationDone(false)
                }
            },
            onSubscriptionUpdate = if (initCallbackInterface == null) {
                null
            } else {
                {
                    initCallbackInterface.onSubscriptionUpdate(
                        it
                    )
                }
            },
            onOwnershipDetected = {
                this.onOwnershipDetected(it)
            },
            onRestoreDetected = { forceProFromRestore() }
        )
        NativeMonetization.getInstance().init(monetizationDetail)
    }

    /**
     * This is a call which should be executed after inits are done and internal libs fire
     */
    suspend fun afterInitCompleted(): String {
        // Meant to run once both inits have fired; the pro overrides below depend on
        // firstInstallTimestamp and the restore flag already being loaded.
        AnalyticsUtils.getInstance().attachExtraPropertiesAfterInit()

        // Apply remote config driven pro overrides on the main thread
        withContext(Dispatchers.Main) {
            val testForAppPaidValue = RemoteConfigUtility.getInstance().readRemoteTestValue(
                RemoteTest.appIsFree()
            )
            // A remote "yes" for the free-app test, or a restore persisted in an earlier session,
            // marks the backend active again on each launch.
            if (testForAppPaidValue?.value == "yes" || userWasRestoredToPro()) {
                Log.d(this.javaClass.name, "Setting free from test")
                forceProFromTest()
            }

            val oldUsersDate = RemoteConfigUtility.getInstance().oldUsersInstallDate
            // True only when both a cutoff and a real install time exist and the install precedes
            // the cutoff; with firstInstallTimestamp at -1 it is false whatever the cutoff.
            val userInstalledFirstBeforeNewUsers =
                oldUsersDate != null && firstInstallTimestamp != -1L && Date(firstInstallTimestamp).before(
                    oldUsersDate
                )

            // The user counts as old if either the flow manager says so or the install date check
            // holds; when remote config then says not to monetize them, they are forced pro.
            if (!RemoteConfigUtility.getInstance()
                    .shouldMonetizeUser(SmFlowManager.getInstance().userIsOld() || userInstalledFirstBeforeNewUsers)
            ) {
                forceProFromTest()
            }
        }
        // Returns the backend's own result, or an empty string when no backend is active.
        return monetizationInterface?.afterInitCompleted() ?: ""
    }

    /**
     * Open the monetization screen (or call onDone, if a paywall is not triggered)
     */
    fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        superwallAction: PlacementCheckAction?,
        onDone: ((Boolean) -> Unit) = {},
        shouldCallOnDismiss: Boolean = false,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)? = null,
    ) {
        // Runs before dispatch so the backend sees the stored counter rather than the caller's
        // value.
        updatePlacementParameterToMatchInternalCounterIfNeeded(superwallAction)
        LogUtility.log(this, "Checking paywall for ${superwallAction}")

        monetizationInterface?.launchPurchaseFlow(
            supportFragmentManager = supportFragmentManager,
            superwallAction = superwallAction,
            onDone = onDone,
            shouldCallOnDismiss = shouldCallOnDismiss,
            customCallback = customCallback
        ) ?: onDone(false)
    }

    fun callOnSuperwallDismissCallback() {
        monetizationInterface?.callbackOnPaywallDismiss()
    }

    /**
     * Return true if a paywall/blocked action should be displayed to the user, using a "live" check.
     */
    suspend fun checkFeatureBlockedLive(action: PlacementCheckAction): Boolean {
        updatePlacementParameterToMatchInternalCounterIfNeeded(action)

        val shouldBlockAction = monetizationInterface?.checkFeatureBlockedLive(action) ?: false
        // A backend that blocks is overridden by pro status, so pro users are never blocked; with
        // no backend the result is false.
        val actionBlocked = shouldBlockAction && !userIsPro()

        LogUtility.log(
            this,
            "Checking featureBlockedLive for ${action} -> ${actionBlocked}; " +
                    "Pro? ${userIsPro()}"
        )
        return actionBlocked
    }

    private fun updatePlacementParameterToMatchInternalCounterIfNeeded(superwallAction: PlacementCheckAction?) {
        // Skipped when library counters are off, the action is null, or the action does not ask
        // for a dynamic parameter.
        if (useLibraryInternalCounters && superwallAction != null && superwallAction.shouldCheckDynamicParam()) {
            // The map key prefers the dynamic parameter's key, but the count is always read under
            // valueName; for key K and valueName V the map is {K to count stored under V}.
            val dynamicParamName =
                superwallAction.dynamicParameter?.key ?: superwallAction.valueName
            superwallAction.setupDynamicParameterCount(
                mapOf(
                    dynamicParamName to getCounterForPlacement(
                        superwallAction
                    )
                )
            )
        }
    }

    fun getCounterForPlacement(superwallAction: PlacementCheckAction): Int {
        // Returns 0 when the key is absent or the counter file was never opened.
        return placementsInternalSharedPrefs?.getInt(superwallAction.valueName, 0) ?: 0
    }

    /**
     * Returns true if a paywall/blocked action should be displayed to the user, using an offline check
     * which immediately returns a result
     */
    fun checkFeatureBlockedOffline(superwallAction: PlacementCheckAction): Boolean {
        updatePlacementParameterToMatchInternalCounterIfNeeded(superwallAction)

        LogUtility.log(
            this,
            "Checking featureBlocked for ${superwallAction}" +
                    "; Pro? ${userIsPro()}"
        )
        // The elvis binds tighter than &&, so this reads (backend result or false) && not pro, the
        // same rule as the live check.
        return monetizationInterface?.checkFeatureBlockedOffline(
            superwallAction
        ) ?: false && !userIsPro()
    }

    /**
     * Calls the restore purchase action which the user may trigger by clicking a special button
     */
    fun restorePurchase(onDone: () -> Unit = {}) {
        // The cast holds because usingSuperwall checked the type; the native path sends a restore
        // event and calls onDone as soon as handleEvent returns.
        if (usingSuperwall())
            (monetizationInterface as SuperwallUtility).restorePurchase(onDone)
        else {
            monetizationInterface?.handleEvent(
                MonetizationEventWrapper.fromNativePaywallEventInfo(
                    NativePaywallEventInfo.forRestore()
                )
            )
            onDone()
        }
    }

    fun getSuperwallDebugString(): String {
        // Shows "---" when Superwall is not active; seed is null when the attribute is missing or
        // not a Number.
        val seed =
            if (usingSuperwall()) (Superwall.instance.userAttributes["seed"] as? Number)?.toInt() else "---"
        val isSuperwallPro =
            if (usingSuperwall()) Superwall.instance.subscriptionStatus.value is SubscriptionStatus.Active else "---"
        val appVersion = SmFlowManager.getInstance().appVersion
        val firstInstall = Date(firstInstallTimestamp)
        val nativePro = NativeMonetization.getInstance().currentProState().subIsActive()
        // Negated, so the value printed as shouldShowWebOnboarding is true when the web onboarding
        // has not been shown.
        val webOnboarding = !OnBoardingUtility.getInstance().didShowWebOnboarding
        val wasRestored = userWasRestoredToPro()
        val rateAppDone = ReviewManager.getInstance().didRateApp
        val multipleRate = RemoteConfigUtility.getInstance().reviewMultipleOn()

        val infoShown =
            "(build_${appVersion}) seed -> ${seed}\nPro -> oldInstallTime: ${firstInstall}\n ; superwallPro: ${isSuperwallPro} \n; nativePro: ${nativePro}" +
                    " \nshouldShowWebOnboarding (${webOnboarding}) \nrestoreToPro: ${wasRestored} \ndidShowRate (${rateAppDone}) " +
                    "\nreviewMultiples: ${multipleRate}" + " \n"
        return infoShown
    }

    /**
     * Set by forceProFromRestore and cleared only by forceFreeFromTest.
     */
    fun userWasRestoredToPro() = configSharedPrefs?.getBoolean("forceRestored", false) ?: false

    /**
     * Unknown only when both sources say UNKNOWN; with no active backend the first comparison is
     * null, not UNKNOWN, so this is false.
     */
    private fun isUnknown() =
        monetizationInterface?.subscriptionStatus() == SubStatus.UNKNOWN
                && nativeMonetizationStatus() == SubStatus.UNKNOWN

    /**
     * Either source being ACTIVE is enough, so the native backend can make a Superwall user pro
     * and the other way round.
     */
    private fun isPremium() =
        monetizationInterface?.subscriptionStatus() == SubStatus.ACTIVE
                || nativeMonetizationStatus() == SubStatus.ACTIVE

    fun nativeMonetization(): NativeMonetization {
        // Only valid while native is the active backend; with Superwall active or no backend the
        // cast throws.
        return (monetizationInterface as NativeMonetization)
    }

    private fun nativeMonetizationStatus() =
        NativeMonetization.getInstance().subscriptionStatus()

    /**
     * False when no backend is active.
     */
    fun usingSuperwall() = monetizationInterface is SuperwallUtility

    /*CURRENT SUBCRIPTION STATUS*/
    fun userIsPro(): Boolean {
        // Computed once per process. For example, when both statuses are UNKNOWN on the first
        // call, the cache takes the value persisted in an earlier session; otherwise the current
        // premium state is cached and persisted. If the prefs are not open, the cache stays null
        // and is recomputed on the next call.
        if (offlineSubscriptionPro == null) {
            offlineSubscriptionPro = isPremium()
            if (isUnknown()) {
                val wasPremium = configSharedPrefs?.getBoolean(
                    "offline_sub_value", false
                )
                offlineSubscriptionPro = wasPremium
            } else configSharedPrefs?.edit {
                putBoolean("offline_sub_value", offlineSubscriptionPro ?: false)
            }
        }
        LogUtility.log(this, "Pro? ${isPremium()} offline->${offlineSubscriptionPro}")
        // Live status OR cache, so once the cache holds true the user stays pro until
        // forceFreeFromTest or resetForTesting clears it.
        return isPremium() || offlineSubscriptionPro == true
    }

    fun handleQr(uri: Uri) {
        // Deep links are handled only by the Superwall backend; otherwise the URI is logged and
        // dropped.
        if (usingSuperwall())
            (monetizationInterface as SuperwallUtility).handleDeepLink(uri)
        else
            LogUtility.warning(this, "Not using superwall. Can't handle $uri")
    }

    fun updateCounterForPlacement(
        superwallAction: PlacementCheckAction,
        value: Int
    ) {
        // commit = true writes synchronously, so the next getCounterForPlacement sees the new
        // value.
        placementsInternalSharedPrefs?.edit(commit = true) {
            putInt(superwallAction.valueName, value)
        }
    }

    /*INIT CONFIG UTILS DEBUG*/

    internal fun initSuperwallForRebind(application: Application, onDone: (Boolean) -> Unit) {
        // Reuses the current offline-check setting and forwards updates to the stored callback;
        // onDone is the caller's own, so it does not change monetizationInterface itself.
        val monetizationDetail = MonetizationInitData(
            application = application,
            superwallChecksOffline = SuperwallUtility.getInstance().isUsingOfflineChecks(),
            onDone = onDone,
            onSubscriptionUpdate = { initCallbackInterface?.onSubscriptionUpdate(it) },
            onRestoreDetected = { forceProFromRestore() },
            getUserProStatus = { userIsPro() },
        )
        SuperwallUtility.getInstance().init(monetizationDetail)
    }

    fun resetForTesting() {
        // Clears only in-memory state; persisted prefs stay, so the next userIsPro reloads from
        // them.
        offlineSubscriptionPro = null
        firstInstallTimestamp = -1
    }

    /**
     * Called when a user restores a purchase
     */
    fun forceProFromRestore() {
        // Committed synchronously so afterInitCompleted forces pro again in later sessions through
        // userWasRestoredToPro.
        configSharedPrefs?.edit()?.putBoolean("forceRestored", true)?.commit()
        monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.OfflineCheck())
    }

    fun forceProFromTest() {
        // Changes only the backend's status; nothing is persisted, so this applies to the current
        // session only.
        monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.OfflineCheck())
    }

    fun forceFreeFromTest() {
        // Resets the cache and both persisted flags so neither the offline value nor the restore
        // flag revives pro, then marks both the active backend and the native backend free.
        offlineSubscriptionPro = false
        configSharedPrefs?.edit(commit = true) {
            putBoolean("offline_sub_value", false)
            putBoolean("forceRestored", false)
        }
        monetizationInterface?.updateSubscriptionStatus(
            SubStatus.INACTIVE,
            ProReason.None()
        )
        NativeMonetization.getInstance().forceFreeForTesting()
    }

    fun userFirstInstallDate(context: Context) {
        try {
            // Skipped in monetization debug mode or when remote config has no old-users cutoff,
            // leaving firstInstallTimestamp at -1.
            if (!SmFlowManager.getInstance().monetizationDebug()) {
                if (RemoteConfigUtility.getInstance().hasOldUsersDate()) {

                    // The package install time is read once and persisted, and later runs reuse
                    // the stored value; if the prefs are not open, contains yields null, so the
                    // time is read every run and never stored.
                    if (configSharedPrefs?.contains("firstTimeInstall") != true) {
                        firstInstallTimestamp =
                            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                        configSharedPrefs?.edit(commit = true) {
                            putLong("firstTimeInstall", firstInstallTimestamp)
                        }
                    } else {
                        firstInstallTimestamp = configSharedPrefs?.getLong("firstTimeInstall", -1L) ?: -1L
                    }

                    if (firstInstallTimestamp != -1L) {
                        val installDate = Date(firstInstallTimestamp)
                        // Installs before the cutoff are marked active; if the cutoff is null, the
                        // !! throws and the catch below only logs it.
                        if (installDate.before(RemoteConfigUtility.getInstance().oldUsersInstallDate!!)) {
                            LogUtility.log(
                                this,
                                firstInstallTimestamp.toString() + "; " + Date(firstInstallTimestamp)
                            )
                            monetizationInterface?.updateSubscriptionStatus(
                                SubStatus.ACTIVE,
                                ProReason.OfflineCheck()
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtility.error(this, e)
        }
    }

    fun checkOfflinePro(context: Context): Boolean {
        // Must run before the pro checks and init, since it is the only place that opens the prefs
        // holding the offline value, restore flag and install time.
        configSharedPrefs = context.getSharedPreferences(
            "config_shared", Context.MODE_PRIVATE
        )
        return configSharedPrefs?.getBoolean(
            "offline_sub_value", false
        ) ?: false
    }

    fun onOwnershipDetected(productIds: List<String>) {
        // Store ownership is cached and persisted at once, so userIsPro returns true even before
        // any backend reports.
        offlineSubscriptionPro = true
        configSharedPrefs?.edit(commit = true) {
            putBoolean("offline_sub_value", true)
        }
        // The native instance is skipped, so only a non-native active backend receives the Store
        // reason; with no backend nothing is pushed, yet the callback below still fires.
        if (monetizationInterface != null && monetizationInterface != NativeMonetization.getInstance()) {
            monetizationInterface?.updateSubscriptionStatus(
                SubStatus.ACTIVE,
                ProReason.Store(productIds)
            )
        }

        initCallbackInterface?.onSubscriptionUpdate(UserProStatus.fromProStatus(ProReason.Store(productIds)))
    }

    fun initAllPlacements(placements: List<PlacementCheckAction>) {
        monetizationInterface?.initAllPlacements(placements)
    }

    /**
     * Swaps the backend without touching the cached pro value or the persisted flags.
     */
    internal fun setMonetizationInterface(newInterface: MonetizationInterface) {
        this.monetizationInterface = newInterface
    }
}
