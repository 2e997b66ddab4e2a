package com.quanorex.FennoDorAndroid.monetization.model

/**
 * isBlocked tests only for BLOCKED, so any state added here reads as not blocked.
 */
enum class PlacementStatus{
    BLOCKED, // If a paywall is displayed, which user can dismiss by closing it or purchasing the product.
    // Otherwise, if no paywall is displayed, whether due to user being subscribed or other reasons like no internet, the status is NOT_BLOCKED.
    // Provided the paywall can be displayed when the Placements should succeed
    NOT_BLOCKED
}
