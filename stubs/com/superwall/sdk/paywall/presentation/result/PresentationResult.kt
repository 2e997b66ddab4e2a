// Stand-in for the Superwall SDK's presentation results (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.paywall.presentation.result

import com.superwall.sdk.paywall.presentation.Experiment

sealed class PresentationResult {
    object PlacementNotFound : PresentationResult()
    object NoAudienceMatch : PresentationResult()
    class Paywall(val experiment: Experiment) : PresentationResult()
}
