package com.quanorex.FennoDorAndroid.monetization

/**
 * One paywall placement that can be enabled or disabled remotely.
 *
 * [count] == -1 means a static (non-dynamic) placement; `enabled` controls whether that paywall
 * is triggered at all.
 */
data class RemotePlacement(
    val name: String = "",
    val enabled: Boolean = false,
    val count: Int = -1
) {
    /**
     * Any count other than -1 is dynamic, including 0. A placement built with the default
     * arguments is static.
     */
    fun dynamicPlacement(): Boolean = count != -1

    /** Alias for [enabled]. */
    fun wasEnabled(): Boolean = enabled

    companion object {
        /**
         * All three entries keep the default count of -1, so they are static. Only the
         * onboarding-combined placement starts disabled.
         */
        fun offlineDefaultList(): List<RemotePlacement> = listOf(
            RemotePlacement(name = "after_splash", enabled = true),
            RemotePlacement(name = "after_splash_with_onboarding", enabled = false),
            RemotePlacement(name = "after_onboarding", enabled = true)
        )
    }
}
