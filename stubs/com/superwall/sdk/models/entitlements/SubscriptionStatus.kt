// Stand-in for the Superwall SDK's subscription status (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.models.entitlements

class Entitlement(val id: String, val isActive: Boolean = true)

sealed class SubscriptionStatus {
    object Unknown : SubscriptionStatus()
    object Inactive : SubscriptionStatus()
    class Active(val entitlements: Set<Entitlement>) : SubscriptionStatus()
}
