/*
 * Keeps onboarding state in one shared instance: the UI config, a shown flag mirrored to
 * SharedPreferences, and an in-memory paywall flag. initShowOnboarding must run first, because
 * saveOnboardingShown and resetAll write through a preferences handle that stays null until then.
 * Without that call, only the in-memory fields change. showOnBoarding hands straight off to
 * OnBoardingDialog.
 */
package com.quanorex.FennoDorAndroid.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager

class OnBoardingUtility {
    val usingSuperwallOnboardingIntentKey = "using_superwall_onboarding"

    private var sharedPreferences: SharedPreferences? = null

    var config: OnBoardingUiConfig = OnBoardingUiConfig()
        private set

    // Used to understand if we already showed the onboarding.
    var didShowWebOnboarding = true

    var initialPaywallShowed = false

    companion object {
        @JvmField val instance: OnBoardingUtility = OnBoardingUtility()
        fun getInstance() = instance
    }

    /**
     * Apply the Config, used to setup the UI of the onboardings.
     */
    fun initOnboardingUi(newConfig: OnBoardingUiConfig) {
        config = newConfig
    }

    fun initShowOnboarding(context: Context) {
        sharedPreferences = context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
        // A fresh install has no stored key, so the flag reads false until saveOnboardingShown()
        // runs.
        didShowWebOnboarding = sharedPreferences?.getBoolean("showed_onboarding", false) ?: true
    }

    fun resetAll() {
        saveOnboardingShown(false)
        didShowWebOnboarding = false
        initialPaywallShowed = false
    }

    fun resetForTesting() {
        didShowWebOnboarding = false
        initialPaywallShowed = false
    }

    fun saveOnboardingShown(value: Boolean = true) {
        didShowWebOnboarding = value
        // commit = true writes synchronously, so the value is stored before this returns.
        sharedPreferences?.edit(commit = true) {
            putBoolean("showed_onboarding", value)
        }
    }

    fun showOnBoarding(supportFragmentManager: FragmentManager, onDone: (() -> Unit)?) {
        OnBoardingDialog.showDialog(supportFragmentManager, onDone)
    }
}
