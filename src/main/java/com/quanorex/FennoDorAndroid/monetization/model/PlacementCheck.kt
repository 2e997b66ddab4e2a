package com.quanorex.FennoDorAndroid.monetization.model

/**
 * Placements, event names used for getting a paywall presented
 */
enum class PlacementCheck {
    /**
     * Constant names are sent as the placement strings via name, so renaming one changes the
     * event.
     */
    after_splash,
    after_splash_with_onboarding,
    after_onboarding
}
