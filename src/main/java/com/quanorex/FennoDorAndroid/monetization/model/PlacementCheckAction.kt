/*
 * Describes one paywall placement check: the placement name, optional extra parameters, a blocked
 * or not-blocked status and an optional map of dynamic parameters. The companion's factories build
 * the three known placements, and the last two also pass an event_name parameter. After
 * presentation, setStatus or setStatusNative records whether a paywall was shown, and isBlocked
 * reads it back.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import com.superwall.sdk.paywall.presentation.result.PresentationResult

class PlacementCheckAction(
    val value: String,
    val extraParams: Map<String, Any?>? = null,
    var initStatus: PlacementStatus = PlacementStatus.NOT_BLOCKED,
    var checkingDynamicParameter: MutableMap<String, Int>? = null,
    ) {
        companion object {
            /**
             * ----  PlacementCheck.after_splash ----
             */
            fun afterSplashPaywall(): PlacementCheckAction {
                return PlacementCheckAction(
                    value = PlacementCheck.after_splash.name,
                )
            }

            /**
             * ---- PlacementCheck.after_splash_with_onboarding ----
             */
            fun afterSplashPaywallAndOnboarding(): PlacementCheckAction{
                return PlacementCheckAction(
                    value = PlacementCheck.after_splash_with_onboarding.name,
                    extraParams = mapOf("event_name" to PlacementCheck.after_splash_with_onboarding.name),
                )
            }

            /**
             * ---- PlacementCheck.after_onboarding ----
             */
            fun afterOnboarding(): PlacementCheckAction{
                return PlacementCheckAction(
                    value = PlacementCheck.after_onboarding.name,
                    extraParams = mapOf("event_name" to PlacementCheck.after_onboarding.name),
                )
            }
        }

    val valueName: String get() = value

    /**
     * Null when no map was given or it is empty; otherwise the entry that comes first in the map's
     * iteration order.
     */
    val dynamicParameter: MutableMap.MutableEntry<String, Int>? get() {
        return checkingDynamicParameter?.entries?.firstOrNull()
    }

    /**
     * Dynamic Parameter Note.
     * {Key: value} of a Key: value pair added in the paywall.
     * returns: the value stored for the key, or 100000 if there is none
     */
    fun getDynamicParameterToCheck(key: String): Int{
        return checkingDynamicParameter?.get(key)?:100000
    }

    fun isBlocked(): Boolean {return initStatus == PlacementStatus.BLOCKED}

    fun setStatus(presentationResult: PresentationResult?){
        // Only a Paywall result counts as blocked, and every other result, including null, resets
        // the status to NOT_BLOCKED.
        initStatus = when (presentationResult) {
            is PresentationResult.Paywall -> PlacementStatus.BLOCKED
            else -> PlacementStatus.NOT_BLOCKED
        }
    }

    /**
     * Placements that are tested with use of SW native events.
     */
    fun setStatusNative(isBlocked: Boolean){
        initStatus = if (isBlocked) PlacementStatus.BLOCKED else PlacementStatus.NOT_BLOCKED
    }

    fun setupDynamicParameterCount(entry: Map<String, Int>){
        // Writes only into a map supplied at construction, so with no map the call does nothing.
        // Only the first key of entry is used, an existing key is overwritten, and an empty entry
        // makes first() throw.
        val map = checkingDynamicParameter?:return
        val key = entry.keys.first()
        val value = entry[key]!!
        map[key] = value
    }

    fun shouldCheckDynamicParam(): Boolean {
        // True whenever a map was supplied, even an empty one.
        return checkingDynamicParameter != null
    }

    override fun toString(): String {
        // Keys and values are joined separately, so they pair up only by position in the map's
        // iteration order.
        val keys = (checkingDynamicParameter ?: emptyMap()).keys.joinToString()
        val values = (checkingDynamicParameter ?: emptyMap()).values.joinToString()
        return "PlacementCheckAction: ${value} ${initStatus};; " +
                "DynamicKeys-> ${keys}" +
                " DynamicValues-> ${values}"
    }
}
