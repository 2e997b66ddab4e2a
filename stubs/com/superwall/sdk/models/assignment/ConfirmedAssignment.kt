// Stand-in for the Superwall SDK's experiment assignment (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.models.assignment

import com.superwall.sdk.paywall.presentation.Experiment

class ConfirmedAssignment(val experimentId: String, val variant: Experiment.Variant)
