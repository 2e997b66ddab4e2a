/*
 * Robolectric tests that open each screen of the monetization and onboarding library inside
 * MainActivity (splash, onboarding, paywall and review) and press its Compose buttons by label.
 * startApp resets the shared singletons and calls the app's network and billing helpers. It then
 * seeds a Firestore document, launches the activity, and polls until SmFlowManager reports both
 * monetization and remote config done. Buttons are found by walking the Compose semantics tree
 * under a window's decor view, and each step idles the main looper so dialogs and recompositions
 * settle. Assertions read the names of events recorded on FirebaseAnalytics.
 */
package com.quanorex.FennoDorAndroid

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import com.bribevel.sketches.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.firestore
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.dialog.NativePaywallDialog
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingDialog
import com.quanorex.FennoDorAndroid.onboarding.OnboardingPageModel
import com.quanorex.FennoDorAndroid.review.ReviewDialog
import com.quanorex.FennoDorAndroid.splash.SplashView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Each screen of the library, shown from its entry point in the app and driven through its buttons. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each recorded event is a pair, and only its first element, the name, is kept.
     */
    private val events get() = FirebaseAnalytics.getInstance(app).events.map { it.first }
    /**
     * Set in startApp; recreate, pause and stop act on this controller, and activity always reads
     * its current instance.
     */
    private lateinit var started: ActivityController<MainActivity>
    private val activity get() = started.get()

    @Before
    fun startApp() {
        // Compose's main dispatcher outlives a test: one that ended with work queued on it waits for a
        // message that Robolectric dropped between tests, and runs nothing after; run its queue here
        val composeMain = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Looks up the dispatcher's trampoline dispatch by its JVM name and invokes it as a static
        // method that takes the dispatcher.
        AndroidUiDispatcher::class.java.getMethod("access\$performTrampolineDispatch", AndroidUiDispatcher::class.java).invoke(null, composeMain)
        // a new process: remote config, the chosen interface, the pro state and the onboarding state start empty
        RemoteConfigUtility.instance = RemoteConfigUtility()
        UserSubStatus.instance.monetizationInterface = null
        // Forcing free and resetting all state lets the onboarding tests expect
        // showOnboardingIfNeeded to show the flow again.
        SmFlowManager.instance.forceFreeForTesting()
        SmFlowManager.instance.resetAll()
        // Clearing the events means each test's containsAll sees only the events it caused.
        FirebaseAnalytics.getInstance(app).events.clear()
        app.setNetwork(true)
        app.installPlayStoreBillingService()
        // Seeds the document that remoteConfig is pointed at below, with the skip flag and the
        // in-house review setup, before init reads it.
        Firebase.firestore.collection("AppConfig").document("screens").set(
            mapOf(
                "skipSuperwall" to true,
                "ratingsReviewsConfig" to mapOf("reviewMethod" to "inHouse", "leaveReviewMultiple" to 3),
            )
        )
        val manager = SmFlowManager.instance
        manager.remoteConfig().documentId("screens")
        // The onboarding config outlives a test, so pages are added only while it is empty; adding
        // them on every start would leave six pages after three tests. The tests press Next once
        // and then Continue, which fits these two pages.
        if (manager.onboardingConfig().build().pages.isEmpty()) {
            manager.onboardingConfig().addPage(OnboardingPageModel.titleAndImage(R.string.choose_your_plan, null))
                .addPage(OnboardingPageModel.titleAndImage(R.string.unlock_advanced_tools, R.drawable.splash_app_image))
        }
        // setup() runs create, start and resume on the activity before init is called.
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        manager.init(app, "1.0", "pro_subs")
        // Polls for up to 20 s, idling the main looper every 20 ms, until both statuses are Done;
        // check fails with the current status, so a hang shows where it stopped.
        val deadline = System.currentTimeMillis() + 20_000
        while (manager.currentStatus.value.let { it.monetizationStatus !is BaseStatus.Done || it.remoteConfigStatus !is BaseStatus.Done }) {
            check(System.currentTimeMillis() < deadline) { "status stuck at ${manager.currentStatus.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // leaves nothing queued on Compose's dispatcher for the tests that follow
    @After
    fun idleAtEnd() = idle()

    @Test
    fun splashDebugOverlayForcesProAndContinueCallsOnDone() {
        var done = false
        // SplashView is set as the content directly, so its buttons are searched from the
        // activity's decor view.
        activity.setContentView(SplashView(activity) { done = true })
        val splash = activity.window.decorView
        // DBG opens the debug overlay, and its Pro: no button forces the user to pro.
        splash.click("DBG")
        splash.click("Pro: no")
        assertTrue(SmFlowManager.instance.currentProStatus.value.userIsPro())
        splash.click("Continue")
        assertTrue(done)
        // Pausing and stopping the activity is expected to record ce_app_did_enter_background
        // alongside the splash events.
        started.pause().stop()
        assertTrue(events.containsAll(listOf("ce_splashscreen_did_appear", "ce_splash_continue_tap", "ce_app_did_enter_background")))
    }

    @Test
    fun splashDebugResetAllTakesTheForcedUserBackToFree() {
        activity.setContentView(SplashView(activity) {})
        val splash = activity.window.decorView
        splash.click("DBG")
        splash.click("Pro: no")
        // RESET ALL, pressed after forcing pro, must put the user back to free.
        splash.click("RESET ALL")
        assertFalse(SmFlowManager.instance.currentProStatus.value.userIsPro())
        // a resumed splash would spin its progress indicator in the tests that follow
        started.pause().stop()
    }

    @Test
    fun onboardingPagesThenAfterOnboardingPaywallThenOnDone() {
        var done = false
        // Returns true when onboarding is shown; onDone fires only after the paywall that follows
        // it is closed.
        assertTrue(SmFlowManager.instance.showOnboardingIfNeeded { done = true })
        val onboarding = dialog<OnBoardingDialog>()
        onboarding.click("Next")
        onboarding.click("Continue")
        // Continue on the last page must remove the onboarding dialog before the paywall is shown.
        assertFalse(onboarding.isAdded)
        // The close button is matched by its content description, and closing the paywall ends the
        // flow with onDone.
        dialog<NativePaywallDialog>().click("close dialog")
        assertTrue(done)
        assertTrue(events.containsAll(listOf("ce_onboarding_appear", "ce_paywall_dismissed", "ce_splash_move_to_home")))
    }

    @Test
    fun onboardingRecreatedByRotationStillEndsInOnDone() {
        var done = false
        assertTrue(SmFlowManager.instance.showOnboardingIfNeeded { done = true })
        // Idles so the onboarding dialog is added before recreate rebuilds the activity; the
        // dialog is then looked up in the new activity's fragment manager.
        idle()
        started.recreate()
        dialog<OnBoardingDialog>().click("Next")
        dialog<OnBoardingDialog>().click("Continue")
        dialog<NativePaywallDialog>().click("close dialog")
        assertTrue(done)
    }

    @Test
    fun paywallStaysFreeOnBuyAndRestoreAndReportsFalseOnClose() {
        var result: Boolean? = null
        // result stays null while the paywall is open; buying and restoring must leave the user
        // free.
        SmFlowManager.instance.showPaywall(PlacementCheckAction.afterSplashPaywall(), { result = it }, true)
        val paywall = dialog<NativePaywallDialog>()
        // Not sure yet? turns on the free trial in the paywall's view model before a plan is
        // chosen.
        paywall.click("Not sure yet?")
        assertTrue(paywall.viewModel.status.freeTrialEnabled)
        paywall.click("Yearly")
        paywall.click("Try for free")
        paywall.click("Already purchased?")
        // With nothing to restore, a toast is shown and the paywall stays open, so result is still
        // null.
        assertEquals("No purchase to restore", ShadowToast.getTextOfLatestToast())
        assertEquals(null, result)
        paywall.click("close dialog")
        // Only the close button reports, and it reports false because the user stayed free.
        assertEquals(false, result)
        assertFalse(UserSubStatus.instance.userIsPro())
        assertTrue(events.containsAll(listOf("ce_paywall_appear", "ce_restore_tapped", "ce_paywall_dismissed")))
    }

    @Test
    fun restoreThatMakesTheUserProReportsTrue() {
        // Overrides the forceRestore remote test to yes, so Already purchased? makes the user pro
        // and the paywall reports true.
        SmFlowManager.instance.overrideRemoteTest(app, RemoteTest.newTest("forceRestore", "yes"))
        var result: Boolean? = null
        SmFlowManager.instance.showPaywall(PlacementCheckAction.afterSplashPaywall(), { result = it }, true)
        dialog<NativePaywallDialog>().click("Already purchased?")
        assertEquals(true, result)
    }

    @Test
    fun paywallDefaultTextsAreReadableOnItsWindow() {
        SmFlowManager.instance.showPaywall(PlacementCheckAction.afterSplashPaywall(), {})
        // The window background is read as a ColorDrawable; the cast fails if it is any other
        // kind.
        val window = dialog<NativePaywallDialog>().requireDialog().window!!
        val text = activity.getColor(SmFlowManager.instance.nativePaywallConfig.textColorRes())
        // calculateContrast returns a ratio from 1 to 21, and 4.5 is the usual minimum for
        // normal-size text.
        assertTrue(ColorUtils.calculateContrast(text, (window.decorView.background as ColorDrawable).color) >= 4.5)
    }

    @Test
    fun reviewDialogShowsTheConfiguredTitle() {
        // init hands the review config to the review dialog
        SmFlowManager.instance.reviewConfig().titleText(R.string.unlock_advanced_tools)
        // startApp runs a second time so init can hand over the title set just before it.
        startApp()
        SmFlowManager.instance.showReviewIfNeeded(PlacementCheckAction("after_export"), forceShowing = true) {}
        // The review dialog's Compose content lives in its own window, so the root is found from
        // that window's decor view.
        val review = composeRoot(dialog<ReviewDialog>().requireDialog().window!!.decorView)!!
        // Searches the dump of the unmerged semantics tree for the string's English text.
        assertTrue(dump(review.semanticsOwner.unmergedRootSemanticsNode).contains("Unlock all the advanced tools"))
    }

    @Test
    fun reviewContinueClosesDialogAndAsksPlayForTheReviewFlow() {
        var fellBack = false
        // The lambda is the fallback, and pressing Continue must hand over to Play's review flow
        // without calling it.
        SmFlowManager.instance.showReviewIfNeeded(PlacementCheckAction("after_export"), forceShowing = true) { fellBack = true }
        val review = dialog<ReviewDialog>()
        review.click("Continue")
        assertFalse(review.isAdded)
        assertFalse(fellBack)
        // Play's review library was asked; it answers that this device has no Play Store
        assertTrue(events.containsAll(listOf("ce_will_present_ask_review_popup", "ce_review_dialog_error")))
    }

    /**
     * Idles first so a dialog shown by the previous step is added; single() fails if there is no
     * such dialog or more than one.
     */
    private inline fun <reified T : DialogFragment> dialog(): T {
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * A dialog has its own window, so the search starts at that window's decor view instead of the
     * activity's.
     */
    private fun DialogFragment.click(label: String) = requireDialog().window!!.decorView.click(label)

    /** Presses the clickable Compose node whose merged text or description holds [label]. */
    private fun View.click(label: String) {
        idle()
        val root = composeRoot(this) ?: error("no Compose content in $this")
        // Depth-first search: a node matches only if it has an OnClick action and one of its texts
        // or descriptions equals the label exactly.
        fun find(node: SemanticsNode): SemanticsNode? {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (node.config.getOrNull(SemanticsActions.OnClick) != null && label in texts) return node
            return node.children.firstNotNullOfOrNull(::find)
        }
        // On a miss, the error includes a dump of the unmerged tree so the failure shows which
        // labels exist.
        val node = find(root.semanticsOwner.rootSemanticsNode) ?: error("no button \"$label\" in " + dump(root.semanticsOwner.unmergedRootSemanticsNode))
        // Runs the click action directly rather than through touch events, then idles so its
        // effects settle.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Prints each node's config followed by its children's dumps in brackets, recursively.
     */
    private fun dump(n: SemanticsNode): String = n.config.toString() + n.children.joinToString(",", "[", "]") { dump(it) }

    /**
     * Depth-first search of the view tree for the first view that is a Compose root; returns null
     * if there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    /**
     * Idles the main looper for one second of virtual time, so delayed messages due within that
     * second also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
