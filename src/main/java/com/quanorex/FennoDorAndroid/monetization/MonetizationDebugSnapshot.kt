/*
 * Gathers in one immutable value the monetization state at a moment: where the config came from,
 * each test's snapshot, the stored assignment and its key, the seeds and percentages for old and
 * new users, and the paywall flags.
 */
package com.quanorex.FennoDorAndroid.monetization

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class MonetizationDebugSnapshot(
    val oldUsersDateRaw: String?,
    val oldUsersDateYear: Int?,
    val documentId: String?,
    val documentRead: Boolean,
    val configSource: String,
    val tests: List<MonetizationTestSnapshot>,
    val assignmentPersisted: Boolean,
    val assignmentKey: String,
    val oldUserSeed: Int,
    val newUserSeed: Int,
    val oldUserMonetizationPercentage: Int?,
    val newUserMonetizationPercentage: Int?,
    val skipSuperwall: Boolean?,
    val usingSuperwall: Boolean
)
