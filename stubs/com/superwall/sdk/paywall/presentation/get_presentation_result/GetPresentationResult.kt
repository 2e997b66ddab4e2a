// Stand-in for the Superwall SDK's placement evaluation (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.paywall.presentation.get_presentation_result

import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.result.PresentationResult

/**
 * params is ignored here, unlike the SDK, which uses it in audience rules; the result comes only
 * from Superwall.evaluate.
 */
suspend fun Superwall.getPresentationResult(
    placement: String,
    params: Map<String, Any?>? = null,
): Result<PresentationResult> = Result.success(evaluate(placement))

fun Superwall.getPresentationResultSync(
    placement: String,
    params: Map<String, Any?>? = null,
): Result<PresentationResult> = Result.success(evaluate(placement))
