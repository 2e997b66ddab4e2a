/*
 * Provides debug helpers for the splash view. resetDebugState clears stored debug preferences,
 * onboarding and subscription-flow state, then calls refreshLabels. refreshLabels writes the Pro,
 * IsAppFree and ForceRestore labels and the debug string into Compose states, then increments a
 * key so readers recompose.
 */
package com.quanorex.FennoDorAndroid.splash

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingUtility
import com.superwall.sdk.Superwall
import kotlinx.coroutines.delay

/** Wipes debug prefs, resets onboarding and flow state, then refreshes the labels now and again after a short delay. */
internal suspend fun SplashView.resetDebugState(
    ctx: Context?,
    app: Application?,
    buttonToggleProState: MutableState<String>,
    buttonToggleIsFreeState: MutableState<String>,
    buttonToggleForceRestoreState: MutableState<String>,
    debugString: MutableState<String>,
    refreshKey: MutableIntState,
) {
    // A null context skips only the preference wipe, and the rest of the reset still runs.
    ctx?.let { wipeDebugPrefs(it) }
    OnBoardingUtility.getInstance().saveOnboardingShown(false)
    // With an Application, the flow manager gets its test reset. Without one, Superwall is reset
    // only when the user status reports it in use, and then resetAll is called.
    if (app != null) {
        SmFlowManager.getInstance().resetForTesting(app)
    } else {
        if (UserSubStatus.getInstance().usingSuperwall()) {
            Superwall.instance.reset()
        }
        SmFlowManager.getInstance().resetAll()
    }
    refreshLabels(
        buttonToggleProState,
        buttonToggleIsFreeState,
        buttonToggleForceRestoreState,
        debugString,
        this,
        refreshKey
    )
    // The second pass reads everything again 600 ms later, so values that change after the reset
    // calls return still reach the labels.
    delay(600)
    refreshLabels(
        buttonToggleProState,
        buttonToggleIsFreeState,
        buttonToggleForceRestoreState,
        debugString,
        this,
        refreshKey
    )
}

/** Rebuilds the debug panel's labels and bumps the refresh key so the monetization snapshot is read again. */
internal fun refreshLabels(
    buttonToggleProState: MutableState<String>,
    buttonToggleIsFreeState: MutableState<String>,
    buttonToggleForceRestoreState: MutableState<String>,
    debugString: MutableState<String>,
    view: SplashView,
    refreshKey: MutableIntState,
) {
    buttonToggleProState.value = "Pro: ${if (SmFlowManager.instance.currentProStatus.value.userIsPro()) "yes" else "no"}"
    val free = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.appIsFree())
    // Only the exact string "yes" counts, so a missing test value or any other string, such as
    // "Yes", shows "no".
    buttonToggleIsFreeState.value = "IsAppFree: ${if (free?.value == "yes") "yes" else "no"}"
    val fr = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
    buttonToggleForceRestoreState.value = "ForceRestore: ${if (fr?.value == "yes") "yes" else "no"}"
    debugString.value = view.buildDebugStr()
    // Each increment yields a new value, even when it wraps past Int.MAX_VALUE, so readers keyed
    // on it always see a change.
    refreshKey.intValue++
}
