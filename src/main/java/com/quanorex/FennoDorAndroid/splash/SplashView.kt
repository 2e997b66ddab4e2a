/*
 * Shows a splash screen as a Compose view that can sit in a classic View hierarchy. It waits on a
 * status flow from `SmFlowManager` before offering a continue button, and the button reports
 * analytics and then calls `onDone`. All styling comes from a `SplashUiConfig` taken from the same
 * manager. When test labels are enabled, a debug overlay can be toggled on top of the screen. The
 * overlay lets a tester flip remote tests and pro status, wipe stored preferences and inspect a
 * monetization snapshot. The overlay's parts share a `refreshTrigger` counter, and bumping it
 * makes the snapshot panel read fresh data.
 */
package com.quanorex.FennoDorAndroid.splash

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.quanorex.FennoDorAndroid.R
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.general.utils.NoRipple
import com.quanorex.FennoDorAndroid.monetization.MonetizationTestSnapshot
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.onboarding.OnBoardingUtility
import com.superwall.sdk.Superwall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val onDone: () -> Unit
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /**
     * `AbstractComposeView` calls this to build its composition, and the collected status below
     * makes it run again on each status change.
     */
    @Composable
    override fun Content() {
        // The config is read on every recomposition and is not observed, so a change to it shows
        // only when something else triggers a recomposition.
        val cfg = SmFlowManager.instance.splashUiConfig
        val interactionSource = remember { MutableInteractionSource() }
        // This is remembered here and not inside `DebugOverlay` because the overlay leaves
        // composition whenever `contentOpen` turns false. Keeping it here means the panel's open
        // or closed state survives a brief loading phase.
        val debugVisible = remember { mutableStateOf(false) }
        // `collectAsState()` with no initial value needs a `StateFlow`, so the first frame already
        // has the current status and each new status recomposes the view.
        val status = SmFlowManager.instance.currentStatus.collectAsState().value
        // Both a loading status and a network-error status keep the screen in spinner mode. Only a
        // status that is neither shows the button, the links and the debug toggle.
        val contentOpen = !status.isLoading() && !status.isNetworkError()

        NoRipple {
            // Box draws its children in declaration order, so the background image sits under the
            // content column and the debug overlay, added last, sits on top of everything.
            Box(
                modifier = Modifier.fillMaxSize().background(colorResource(cfg.bgColorRes())),
                contentAlignment = Alignment.TopStart
            ) {
                // A null image resource leaves only the flat background colour from the config.
                val bgImage = cfg.bgImageRes()
                if (bgImage != null) {
                    Image(
                        painter = painterResource(bgImage),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // `SpaceBetween` pins the first spacer to the top and the action column to the
                // bottom, and shares the leftover height evenly between them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally)
                {
                    // A Spacer with only padding takes up its padding on every side, so this one
                    // is 20 dp square.
                    Spacer(modifier = Modifier.padding(10.dp))
                    Column(
                        modifier = Modifier.padding(vertical = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // This is 18% of the display width, converted to dp and truncated; for
                        // example, 1080 px at density 2.75 gives 70.
                        val splashIconSize = (resources.displayMetrics.widthPixels * 0.18 / resources.displayMetrics.density).toInt()
                        // `size` is applied before `padding`, so the bottom 24 dp comes out of the
                        // square. With a 70 dp size the icon is fitted into 70 by 46 dp.
                        Image(
                            painter = painterResource(cfg.imageIconRes()),
                            contentDescription = null,
                            modifier = Modifier
                                .size(splashIconSize.dp, splashIconSize.dp)
                                .padding(bottom = 24.dp),
                            contentScale = ContentScale.Fit
                        )

                        // A null title resource drops the title text entirely, and the spacer
                        // below still keeps the gap.
                        val titleRes = cfg.titleText()
                        if (titleRes != null) {
                            // `Dp.toSp` divides by the current font scale, so the title renders at
                            // the dimension's dp size whatever the user's font-scale setting is.
                            Text(
                                text = stringResource(titleRes),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                                color = colorResource(cfg.titleColor()),
                                fontSize = with(LocalDensity.current) { dimensionResource(cfg.titleSize()).toSp() },
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center)
                        }
                        Spacer(modifier = Modifier.padding(16.dp))
                    }
                    Spacer(modifier = Modifier.padding(10.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // While the status is loading or a network error, this column shows only
                        // the spinner, so neither the continue button nor the links can be tapped.
                        if (contentOpen) {
                            // A null radius falls back to the Material default button shape.
                            // Otherwise any fractional part of the radius is dropped before it
                            // becomes dp.
                            val radiusDp = cfg.buttonCornerRadiusDp()
                            val buttonShape = if (radiusDp != null) RoundedCornerShape(radiusDp.toInt().dp) else ButtonDefaults.shape
                            // The analytics event is sent before `onDone`, so it goes out even if
                            // `onDone` tears down this view. The button is never disabled, so the
                            // disabled colours are never drawn here.
                            Button(
                                onClick = {
                                    AnalyticsUtils.instance.sendEventParams(AnalyticsEvent.Builder().name("ce_splash_continue_tap").build())
                                    onDone() },
                                modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 20.dp),
                                shape = buttonShape,
                                colors = ButtonColors(
                                    containerColor = colorResource(cfg.buttonColorRes()),
                                    contentColor = colorResource(cfg.buttonTextColor()),
                                    disabledContainerColor = colorResource(cfg.buttonColorRes()),
                                    disabledContentColor = colorResource(cfg.buttonColorRes())
                                )
                            ) {
                                // The label takes the container's content colour from the
                                // `ButtonColors` above, and the typography only sets size and
                                // weight.
                                Text(text = stringResource(cfg.buttonTextRes()),
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                            }

                            // Links: privacy left, t&c right
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceAround,
                                verticalAlignment = Alignment.Top) {
                                // Both links share the one `interactionSource` and set
                                // `indication` to null, so a tap shows no ripple or pressed state.
                                Text(
                                    text = stringResource(R.string.privacy_policy),
                                    style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(cfg.linksTextColor()), fontWeight = FontWeight.Normal),
                                    textDecoration = TextDecoration.Underline,
                                    modifier = Modifier.clickable(interactionSource = interactionSource, indication = null) {
                                        // `openLink` is given the view's own context, not an
                                        // application context.
                                        SmFlowManager.instance.openLink(this@SplashView.context,
                                            SmFlowManager.instance.urlConfig.privacyLink) })
                                // Same styling and tap handling as the privacy link, but it opens
                                // the terms URL from `urlConfig`.
                                Text(text = stringResource(R.string.terms_and_conditions),
                                    style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(cfg.linksTextColor()), fontWeight = FontWeight.Normal),
                                    textDecoration = TextDecoration.Underline,
                                    modifier = Modifier.clickable(interactionSource = interactionSource, indication = null) {
                                        SmFlowManager.instance.openLink(this@SplashView.context,
                                            SmFlowManager.instance.urlConfig.termsAndConds) })
                            }
                        } else {
                            // The spinner uses the button colour, so it matches the accent of the
                            // button that will replace it.
                            CircularProgressIndicator(
                                modifier = Modifier.padding(bottom = 20.dp),
                                color = colorResource(cfg.buttonColorRes()))
                        }
                    }
                }

                // Both conditions are checked on every recomposition, so the debug toggle
                // disappears while the status is loading and comes back with the button.
                if (contentOpen && SmFlowManager.instance.showingTestLabels()) {
                    DebugOverlay(this, cfg, debugVisible)
                }
            }
        }
    }

    @Composable
    private fun DebugOverlay(
        scope: BoxScope,
        cfg: SplashUiConfig,
        isVisibleState: MutableState<Boolean>
    ) {
        // This counter is created here and passed to both `DebugView` and `MonetizationSection`,
        // so a bump from either side refreshes the snapshot. It resets to 0 whenever the overlay
        // leaves composition.
        val refreshTrigger = remember {
            mutableIntStateOf(0)
        }

        // When the panel is hidden, `DebugView` leaves composition, so all its remembered labels
        // and its long-press countdown start over each time the panel is reopened.
        if (isVisibleState.value) {
            // The scrim is declared first and the panel second, so the panel is drawn above the
            // scrim. The panel's empty `clickable` takes in-panel taps before they reach the
            // scrim.
            scope.run {
                // Full-screen scrim; tapping it dismisses the panel.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { isVisibleState.value = false },
                )

                // Debug panel
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .systemBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { /* swallow taps inside so they don't dismiss */ },
                ) {
                    // The action rows and the monetization status share one scrolling column, so a
                    // long test list scrolls together with the buttons.
                    DebugView(cfg, refreshTrigger)
                    MonetizationSection(cfg, refreshTrigger)
                }
            }
        }

        // Floating debug toggle.
        Box(
            modifier = scope
                .run {
                    // The toggle is declared after the scrim and the panel, so it stays on top and
                    // can still be tapped while the panel is open. The `Int` form of
                    // `RoundedCornerShape` is a percentage, and 50 gives a pill shape.
                    Modifier
                        .align(Alignment.TopEnd)
                        .systemBarsPadding()
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(colorResource(cfg.buttonColorRes()))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { isVisibleState.value = !isVisibleState.value }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                },
        ) {
            // The label shows the close mark while the panel is open, telling the tester that the
            // same button dismisses it.
            Text(
                text = if (isVisibleState.value) "DBG ✕" else "DBG",
                color = colorResource(cfg.buttonTextColor()),
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
            )
        }
    }

    /**
     * Builds the tester controls: toggles for two remote tests and for pro status, the Refresh and
     * RESET ALL actions, and a text block that wipes state after repeated long presses.
     */
    @Composable
    private fun DebugView(cfg: SplashUiConfig, refreshTrigger: MutableIntState) {
        // With no key, `remember` reads the remote test once when the panel opens. Only the exact
        // value "yes" shows "yes", and a missing test or any other value shows "no".
        val isFree = remember {
            val t = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.appIsFree())
            mutableStateOf("IsAppFree: ${if (t?.value == "yes") "yes" else "no"}")
        }
        val forceRestore = remember {
            val t = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
            mutableStateOf("ForceRestore: ${if (t?.value == "yes") "yes" else "no"}")
        }
        // This is a snapshot of pro status taken when the panel opens. It changes only through the
        // pro toggle or a refresh, not when `currentProStatus` emits.
        val isPro = remember { mutableStateOf("Pro: ${if (SmFlowManager.instance.currentProStatus.value.userIsPro()) "yes" else "no"}") }
        // The number of long presses left before the wipe fires. See the trace at the wipe below.
        val resetClicksRemaining = remember { mutableIntStateOf(2) }
        // The text is built once when the panel opens and is rebuilt only by Refresh and RESET ALL.
        val debugStr = remember { mutableStateOf(buildDebugStr()) }

        // The children stack as the two-button toggle row, the four-button action row and the
        // long-press debug text.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // This row flips the two remote tests that `DebugView` reads at open.
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Reads the current value at tap time and flips it, so "yes" becomes "no" and
                // anything else, null included, becomes "yes". It then reads the value back after
                // the override, so the label shows what was actually stored.
                Button(
                    onClick = {
                        val t = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.appIsFree())
                        val newVal = if (t?.value == "yes") "no" else "yes"
                        context?.let {
                            SmFlowManager.instance.overrideRemoteTest(it, RemoteTest.newTest("isAppFree", newVal))
                            val free = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.appIsFree())
                            isFree.value = "IsAppFree: ${free?.value}"
                        }},
                    colors = ButtonColors(
                        containerColor = colorResource(cfg.buttonColorRes()),
                        contentColor = colorResource(cfg.buttonTextColor()),
                        disabledContainerColor = colorResource(cfg.buttonColorRes()),
                        disabledContentColor = colorResource(cfg.buttonColorRes())
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp)
                ) {
                    Text(
                        text = isFree.value,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center)
                }

                // Works like the free toggle above, but for the `forceRestore` test and its label.
                Button(
                    onClick = {
                        val t = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
                        val newVal = if (t?.value == "yes") "no" else "yes"
                        context?.let {
                            SmFlowManager.instance.overrideRemoteTest(it, RemoteTest.newTest("forceRestore", newVal))
                            val fr = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
                            forceRestore.value = "ForceRestore: ${fr?.value}"
                        }},
                    colors = ButtonColors(
                        containerColor = colorResource(cfg.buttonColorRes()),
                        contentColor = colorResource(cfg.buttonTextColor()),
                        disabledContainerColor = colorResource(cfg.buttonColorRes()),
                        disabledContentColor = colorResource(cfg.buttonColorRes())
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp)
                ) {
                    Text(
                        text = forceRestore.value,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center)
                }
            }

            // This row holds the pro toggle and the two reset actions.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // The label is set from the value read before the toggle, inverted, rather than
                // read back after `forceProForTesting` or `forceFreeForTesting`.
                Button(
                    onClick = {
                        val isUserPro = SmFlowManager.instance.currentProStatus.value.userIsPro()
                        if (!isUserPro) {
                            SmFlowManager.instance.forceProForTesting()
                        } else {
                            SmFlowManager.instance.forceFreeForTesting()
                        }
                        isPro.value = "Pro: ${if (!isUserPro) "yes" else "no"}"
                    },
                    colors = ButtonColors(
                        containerColor = colorResource(cfg.buttonColorRes()),
                        contentColor = colorResource(cfg.buttonTextColor()),
                        disabledContainerColor = colorResource(cfg.buttonColorRes()),
                        disabledContentColor = colorResource(cfg.buttonColorRes())
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp)
                ) {
                    Text(
                        text = isPro.value,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center)
                }

                // `ctx` and `app` are captured on the tap. `app` is null when the application
                // context is not an `Application`, and in that case the remote config reset is
                // skipped.
                Button(
                    onClick = {
                        val ctx = context
                        val app = ctx?.applicationContext as? Application

                        CoroutineScope(Dispatchers.Main).launch {
                            // The stored preference files are cleared before the remote config
                            // reset runs, so the reset does not read stale values from them.
                            if (ctx != null) wipeDebugPrefs(ctx)
                            app?.let { RemoteConfigUtility.instance.debugReset(it) }
                            // Bumping refreshTrigger changes the remember key in
                            // MonetizationSection, which makes it re-read the snapshot.
                            refreshLabels(isPro, isFree, forceRestore, debugStr, this@SplashView, refreshTrigger)
                        }
                    },
                    colors = ButtonColors(
                        containerColor = colorResource(cfg.buttonColorRes()),
                        contentColor = colorResource(cfg.buttonTextColor()),
                        disabledContainerColor = colorResource(cfg.buttonColorRes()),
                        disabledContentColor = colorResource(cfg.buttonColorRes())
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp)
                ) {
                    Text(
                        text = "Refresh",
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center)
                }

                // Delegates the whole reset, label refresh included, to `resetDebugState` in a
                // main-thread coroutine started for each tap.
                Button(
                    onClick = {
                        val ctx = context
                        val app = ctx?.applicationContext as? Application
                        CoroutineScope(Dispatchers.Main).launch {
                            resetDebugState(ctx, app, isPro, isFree, forceRestore, debugStr, refreshTrigger)
                        }
                    },
                    colors = ButtonColors(
                        containerColor = colorResource(cfg.buttonColorRes()),
                        contentColor = colorResource(cfg.buttonTextColor()),
                        disabledContainerColor = colorResource(cfg.buttonColorRes()),
                        disabledContentColor = colorResource(cfg.buttonColorRes())
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp),
                    content = resetAllButtonContent
                )
            }

            // Repeated long presses count down, then wipe monetization, review and onboarding state.
            Text(
                text = debugStr.value,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .background(Color.White)
                    .padding(8.dp)
                    .combinedClickable(
                        onLongClick = {
                            if (resetClicksRemaining.intValue <= 0) {
                                // The counter starts at 2. The first two long presses only show
                                // toasts reading 2 and then 1. The third long press runs this wipe
                                // and shows 0, and the counter then goes negative, so every later
                                // long press while the panel stays open wipes again.
                                context?.let { wipeDebugPrefs(it) }
                                // The onboarding flag is cleared separately here as well as in the
                                // wiped preference files.
                                OnBoardingUtility.instance.saveOnboardingShown(false)
                                // Superwall's own state is reset only when the subscription status
                                // reports that Superwall is in use.
                                if (UserSubStatus.instance.usingSuperwall()) Superwall.instance.reset()
                                SmFlowManager.instance.resetAll()
                                CoroutineScope(Dispatchers.Main).launch {
                                    // This reset runs without the `Application` argument that
                                    // Refresh passes, and it is launched after the synchronous
                                    // resets above have finished.
                                    RemoteConfigUtility.instance.debugReset()
                                }
                            }
                            Toast.makeText(context, "Monetization/Review/Onboarding reset in taps: ${resetClicksRemaining.intValue}", Toast.LENGTH_SHORT).show()
                            resetClicksRemaining.value--
                        },
                        onClick = {},
                    ),
            )
        }
    }

    /** Monetization status panel: whether the document was read, the A/B tests,
     *  the persisted cohort/seeds/assignments, and the final
     *  skipSuperwall/usingSuperwall decision. */
    @Composable
    private fun MonetizationSection(cfg: SplashUiConfig, refreshTrigger: MutableIntState) {
        // Returns with nothing drawn when there is no context. The `oldUsersDate` line is flagged
        // when a raw value is present but its year is null ("unparseable") or outside 2010..2100,
        // for example 1999 ("implausible"). A missing raw value shows "unset" without a flag.
        val ctx = context ?: return
        // Recomputed whenever the debug panel bumps `refreshTrigger`.
        val snapshot = remember(refreshTrigger.intValue) { RemoteConfigUtility.instance.monetizationDebugSnapshot(ctx) }
        // Lines are passed `bad` to turn red, so each problem can be spotted by colour.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This header starts the block that reports where the monetization config came from.
            DebugSectionTitle("MONETIZATION")
            // A missing document id shows as a dash. An unread document adds the warning and turns
            // the line red.
            DebugLine(
                "doc: ${snapshot.documentId ?: "—"}" +
                    (if (snapshot.documentRead) "" else "  ⚠ NOT READ (offline defaults)"),
                bad = !snapshot.documentRead,
            )
            // Any source other than the exact string "firestore" is flagged.
            DebugLine(
                "source: ${snapshot.configSource}",
                bad = snapshot.configSource != "firestore",
            )
            // When there are no tests, this single red line stands in for the per-test blocks.
            if (snapshot.tests.isEmpty()) {
                DebugLine("no A/B test declared remotely nor registered by the host", bad = true)
            }
            // Picking a chip overrides the test under its own snapshot name, so the override
            // targets exactly the test shown.
            snapshot.tests.forEach { test ->
                MonetizationTestBlock(cfg, test) { v ->
                    // Bumping the trigger re-reads the snapshot so the picked chip highlights.
                    SmFlowManager.instance.overrideRemoteTest(ctx, RemoteTest.newTest(test.name, v))
                    refreshTrigger.intValue++
                }
            }

            // These lines show the stored values as they are in the snapshot, without interpreting
            // them.
            DebugSectionTitle("PERSISTED (monetization_shared)")
            // Shows the assignment key from the snapshot next to the value stored under it.
            DebugLine("${snapshot.assignmentKey}: ${snapshot.assignmentPersisted}")
            // A null monetization percentage for either cohort prints "off".
            DebugLine(
                "seeds — old: ${snapshot.oldUserSeed} / new: ${snapshot.newUserSeed}   " +
                    "monetization% — old: ${snapshot.oldUserMonetizationPercentage ?: "off"} / " +
                    "new: ${snapshot.newUserMonetizationPercentage ?: "off"}",
            )
            // The cohort and the monetize decision are computed live on every recomposition and
            // not taken from the snapshot, so they can differ from the snapshotted values until
            // the next refresh.
            val isOld = SmFlowManager.instance.userIsOld()
            DebugLine(
                "cohort: ${if (isOld) "old" else "new"} → monetized: " +
                    RemoteConfigUtility.instance.shouldMonetizeUser(isOld)
            )
            // Flags a malformed or implausible `oldUsersDate`.
            DebugLine(
                "oldUsersDate: ${snapshot.oldUsersDateRaw ?: "unset"}" +
                    (if (snapshot.oldUsersDateRaw != null && snapshot.oldUsersDateYear == null)
                        "  ⚠ unparseable → cohort falls back to new"
                    else if (snapshot.oldUsersDateRaw != null && snapshot.oldUsersDateYear !in 2010..2100)
                        "  ⚠ implausible year ${snapshot.oldUsersDateYear}" else ""),
                bad = snapshot.oldUsersDateRaw != null &&
                    (snapshot.oldUsersDateYear == null ||
                        snapshot.oldUsersDateYear !in 2010..2100),
            )
            // A null `skipSuperwall` prints "unset" beside the resolved `usingSuperwall` value.
            DebugLine(
                "skipSuperwall: ${snapshot.skipSuperwall ?: "unset"} → usingSuperwall: ${snapshot.usingSuperwall}"
            )
        }
    }

    /** One A/B test: its resolved value, status lines for the ways it can be
     *  misconfigured, and its variants (or, without variants, its default) as
     *  tappable chips with their percentage. */
    @Composable
    private fun MonetizationTestBlock(
        cfg: SplashUiConfig,
        test: MonetizationTestSnapshot,
        onPick: (String) -> Unit,
    ) {
        // Each test block adds 8 dp of space above it so that adjacent tests are visually
        // separated.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Uses `debugValue`, so a null assignment shows a dash and an empty string shows as an
            // explicit marker.
            DebugLine("${test.name} = ${test.assignedValue.debugValue()}", emphasised = true)
            // An empty default shows a dash. `useDefault` adds a note that the default is forced
            // on every launch.
            DebugLine(
                "${test.source} • default: ${test.defaultValue.ifEmpty { "—" }}" +
                    (if (test.useDefault) " • useDefault=true (forced every launch)" else ""),
            )
            // The comparison is between nullable strings, so a null on disk against an empty
            // resolved value also counts as a difference.
            if (test.persistedValue != test.assignedValue) {
                DebugLine(
                    "⚠ on disk: ${test.persistedValue.debugValue()} (differs from resolved)",
                    bad = true,
                )
            }
            // Each of these flags is independent, so one test can show several red lines at once.
            if (test.isUnassignable) {
                DebugLine("⚠ declared with no variants and no defaultType → always resolves to \"\"", bad = true)
            }
            if (test.isUnreadable) {
                DebugLine("⚠ not in the host's RemoteConfig list → unreadable on a normal launch", bad = true)
            }
            if (!test.declaredRemote) {
                DebugLine("⚠ absent from the remote doc → stuck on default", bad = true)
            }
            // The sum is checked only when variants exist and the test is weighted. Variants
            // weighted 50 and 40 total 90 and get flagged.
            if (test.variants.isNotEmpty() && !test.isUnweighted && test.weightsTotal() != 100) {
                DebugLine("⚠ weights total ${test.weightsTotal()}%, expected 100%", bad = true)
            }

            // Variants supply name and probability pairs. Without variants, a non-empty default
            // becomes one chip with no probability, and an empty default yields no chips.
            val options = if (test.variants.isNotEmpty()) {
                test.variants.map { it.name to it.prob }
            } else {
                listOfNotNull(test.defaultValue.ifEmpty { null }?.let { it to null })
            }
            // When there are no options, the chip row is left out so no empty scroll row takes
            // space.
            if (options.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    options.forEach { (v, prob) ->
                        val pct = prob?.takeIf { it != -1 }?.let { " $it%" } ?: ""
                        // The chip is highlighted when its name equals the resolved value. After a
                        // pick, the refreshed snapshot moves the highlight.
                        DebugChip(cfg, text = "$v$pct", selected = v == test.assignedValue) { onPick(v) }
                    }
                }
            }
        }
    }

    /**
     * A small bold heading that separates the groups in the monetization panel.
     */
    @Composable
    private fun DebugSectionTitle(text: String) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
            color = Color(0xFF666666),
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * `bad` overrides the text colour and `emphasised` only changes the weight, so a line can be
     * both red and bold.
     */
    @Composable
    private fun DebugLine(text: String, emphasised: Boolean = false, bad: Boolean = false) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = if (bad) Color(0xFFB00020) else Color.Black,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = if (emphasised) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }

    /**
     * A selected chip takes the config's button colours so the active variant stands out. Each
     * chip has its own interaction source and no ripple.
     */
    @Composable
    private fun DebugChip(
        cfg: SplashUiConfig,
        text: String,
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .padding(end = 6.dp)
                .clip(RoundedCornerShape(50))
                .background(
                    if (selected) colorResource(cfg.buttonColorRes()) else Color(0xFFDDDDDD)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = text,
                color = if (selected) colorResource(cfg.buttonTextColor()) else Color.Black,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * Tells a missing value apart from an empty one, which a plain string template would print as
     * "null" and as nothing.
     */
    private fun String?.debugValue(): String = when {
        this == null -> "—"
        isEmpty() -> "\"\" (empty)"
        else -> this
    }

    /**
     * A missing context or a stored value of 0 gives "seen" as false, and any other stored int
     * gives true. The result starts with the subscription status's debug text and adds two
     * labelled lines, each ending in a newline.
     */
    internal fun buildDebugStr(): String {
        val ctx = context
        val seen = ctx != null && ctx.getSharedPreferences("${ctx.packageName}.v2.playerprefs", Context.MODE_PRIVATE)
            .getInt("fennodorOnboardingSeen", 0) != 0
        // The paywall method shows "superwall" when remote config reports Superwall and "inHouse"
        // otherwise.
        val rcMethod = if (RemoteConfigUtility.instance.isUsingSuperwall()) "superwall" else "inHouse"
        return UserSubStatus.instance.getSuperwallDebugString() +
            "onboardingSeen host ($seen) \n" + "paywallMethod ($rcMethod) \n"
    }

    /**
     * Runs on every attach, so a view that is detached and attached again sends the appearance
     * event again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AnalyticsUtils.instance.sendEventParams(AnalyticsEvent.Builder().name("ce_splashscreen_did_appear").build())
    }

    /**
     * `commit` writes each clear synchronously before returning. Callers can therefore rebuild
     * debug text right away, and after this `buildDebugStr` reports onboarding as not seen.
     */
    internal fun wipeDebugPrefs(ctx: Context) {
        listOf("monetization_shared", "config_shared", "${ctx.packageName}.v2.playerprefs")
            .forEach { ctx.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
    }
}

// Content of the debug "RESET ALL" button
internal val resetAllButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "RESET ALL",
        modifier = Modifier.padding(4.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
    )
}
