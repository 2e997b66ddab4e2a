// Stand-in for the Superwall SDK (com.superwall.sdk:superwall-android), which Maven Central does not
// serve: a paywall and billing service. It configures locally and reports its configuration status,
// holds the subscription status the app sets, evaluates a placement from the placements the app
// registered, presents no paywall (so nothing can be bought through it) and answers unpaid.
package com.superwall.sdk

import android.app.Application
import android.net.Uri
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.config.models.ConfigurationStatus
import com.superwall.sdk.config.options.SuperwallOptions
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.misc.ActivityProvider
import com.superwall.sdk.models.assignment.ConfirmedAssignment
import com.superwall.sdk.models.entitlements.Entitlement
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.Experiment
import com.superwall.sdk.paywall.presentation.result.PresentationResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Superwall private constructor() {
    companion object {
        @Volatile
        var initialized = false
            private set
        private var shared: Superwall? = null

        val instance: Superwall
            get() = shared ?: throw IllegalStateException("Superwall.configure was not called")

        fun configure(
            applicationContext: Application,
            apiKey: String,
            options: SuperwallOptions? = null,
            activityProvider: ActivityProvider? = null,
            completion: ((Result<Unit>) -> Unit)? = null,
        ) {
            val sdk = shared ?: Superwall().also { shared = it }
            sdk.userAttributes.getOrPut("seed") { (0..99).random() }
            initialized = true
            sdk.configurationState.value = ConfigurationStatus.Configured
            completion?.invoke(Result.success(Unit))
        }
    }

    private val configurationState = MutableStateFlow<ConfigurationStatus>(ConfigurationStatus.Pending)
    val configurationStateListener: Flow<ConfigurationStatus> get() = configurationState

    var delegate: SuperwallDelegate? = null
    var userId: String? = null
        internal set
    val userAttributes: MutableMap<String, Any> = mutableMapOf()

    /** Placements the app registered; only these can show a paywall. */
    internal val registeredPlacements: MutableSet<String> = mutableSetOf()

    private val status = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.Unknown)
    val subscriptionStatus: StateFlow<SubscriptionStatus> get() = status

    /** No products are configured here, so no entitlement is known. */
    val entitlements = Entitlements(emptySet())

    class Entitlements(val all: Set<Entitlement>)

    fun setSubscriptionStatus(newStatus: SubscriptionStatus) {
        status.value = newStatus
    }

    /** No experiments run here, so there is nothing to confirm. */
    suspend fun confirmAllAssignments(): Result<List<ConfirmedAssignment>> = Result.success(emptyList())

    /** No paywall previews exist to open from a link. */
    fun handleDeepLink(uri: Uri): Boolean = false

    /** Nothing was ever bought here, so a restore finds nothing; it still reports the restore. */
    suspend fun restorePurchases() {
        delegate?.handleSuperwallEvent(SuperwallEventInfo(SuperwallEvent.Restore))
    }

    /** A registered placement shows a paywall to a user without an active subscription. */
    internal fun evaluate(placement: String): PresentationResult = when {
        placement !in registeredPlacements -> PresentationResult.PlacementNotFound
        status.value is SubscriptionStatus.Active -> PresentationResult.NoAudienceMatch
        else -> PresentationResult.Paywall(Experiment(placement, Experiment.Variant(placement, placement)))
    }

    fun reset() {
        userId = null
        userAttributes.clear()
        userAttributes["seed"] = (0..99).random()
        registeredPlacements.clear()
    }
}
