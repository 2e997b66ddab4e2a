package com.quanorex.FennoDorAndroid.splash

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanorex.FennoDorAndroid.SmFlowManager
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
    // With no context the prefs wipe is skipped, but the rest of the reset still runs.
    ctx?.let { wipeDebugPrefs(it) }
    OnBoardingUtility.getInstance().saveOnboardingShown(false)
    if (app != null) {
        SmFlowManager.getInstance().resetForTesting(app)
    } else {
        // Superwall is reset only on the path without an Application, and only when it is in use.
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
    // The second refresh picks up state that changes after the reset calls return.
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
