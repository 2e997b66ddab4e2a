/*
 * Shows a full-screen paywall as a DialogFragment whose whole UI is a Compose tree built from the
 * view model's config: a background, a header with close and restore controls, two plan cards, a
 * purchase button and an optional renewal hint. Purchase and restore actions go to the native
 * monetization object held by UserSubStatus. The view model keeps the selected offer and trial
 * state that the cards, button label and hint all read. onCreate must set the full-screen style
 * before the dialog exists. onCreateView then picks the weekly offer, hooks purchase completion to
 * dismissal and starts toasting global messages. Every way of closing ends in onDismiss, which
 * tells monetization that the paywall closed.
 */
package com.quanorex.FennoDorAndroid.monetization.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.quanorex.FennoDorAndroid.R
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.general.utils.NoRipple
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallConfig
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.FennoDorAndroid.monetization.utility.GlobalUiManager

class NativePaywallDialog : DialogFragment() {
    val viewModel by viewModels<NativePaywallViewmodel>()


    /**
     * Screen width is turned into dp to size the app icon. For example, 1080 px at density 3.0
     * gives 360 dp, so the icon box is 0.45 × 360 = 162 dp.
     */
    @Composable
    fun PaywallContent(
        config: NativePaywallConfig,
        onDismiss: () -> Unit,
    ) {
        val context = LocalContext.current
        val density = LocalDensity.current.density
        val widthDp = (context.resources.displayMetrics.widthPixels / density).dp
        val iconSizeDp = (0.45f * widthDp.value).dp

        val scope = rememberCoroutineScope()

        val gradientStart = config.backgroundGradientStartColorRes
        val gradientEnd = config.backgroundGradientEndColorRes

        // The gradient is applied only when both colour resources are set. Otherwise the plain
        // Modifier leaves the Box transparent, and the ComposeView background colour set in
        // onCreateView shows through.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (gradientStart != null && gradientEnd != null) {
                        Modifier.background(
                            Brush.verticalGradient(
                                listOf(
                                    colorResource(gradientStart),
                                    colorResource(gradientEnd)
                                )
                            )
                        )
                    } else {
                        Modifier
                    }
                )
        ) {
            // The optional image is drawn above the gradient and cropped to fill the screen. The
            // !! relies on the null check just before it.
            if (config.backgroundImageRes != null) {
                Image(
                    painter = painterResource(config.backgroundImageRes!!),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }



            // SpaceBetween pins the header block to the top and the plan and button block to the
            // bottom. systemBarsPadding keeps both clear of the status and navigation bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {


                    // SpaceBetween places the close box at the start, the restore link in the
                    // middle and an invisible icon at the end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A remembered interaction source with a null indication makes the tap
                        // give no visual feedback. The same pattern is used for the restore link
                        // and the purchase button.
                        val interactionSource = remember { MutableInteractionSource() }
                        // close button, at the row's start
                        Box(
                            modifier = Modifier
                                .alpha(0.18f)
                                .size(35.dp)
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null
                                ) {
                                    // This goes through DialogFragment.dismiss, which leads to the
                                    // onDismiss override below.
                                    dismiss()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "close dialog",
                                modifier = Modifier.size(25.dp),
                                tint = colorResource(config.textColorRes()).copy(alpha = 0.75f)
                            )
                        }

                        val restoreSource = remember { MutableInteractionSource() }

                        Text(
                            text = stringResource(R.string.already_purchased),
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = colorResource(config.textColorRes())
                            ),
                            modifier = Modifier
                                .clickable(
                                    interactionSource = restoreSource,
                                    indication = null,
                                    onClick = { restorePurchases() }
                                ),
                            textDecoration = TextDecoration.Underline
                        )

                        // This icon is never visible and has no click handler. It matches the 35
                        // dp close box so that the restore link stays centred in the row.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "close dialog",
                            modifier = Modifier
                                .size(35.dp)
                                .alpha(0.0f)
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The vertical padding is applied after size, so it eats into the icon
                        // box. At 162 dp the image gets 142 dp of height.
                        Image(
                            painter = painterResource(config.appIconRes()),
                            contentDescription = null,
                            modifier = Modifier
                                .size(iconSizeDp)
                                .padding(vertical = 10.dp),
                            contentScale = ContentScale.Fit
                        )

                        // Padding on an empty Spacer gives a 20 dp gap: 10 dp on each side.
                        Spacer(Modifier.padding(10.dp))

                        Text(
                            text = stringResource(R.string.choose_your_plan),
                            style = MaterialTheme.typography.headlineSmall.copy(
                                color = colorResource(config.textColorRes()),
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.padding(vertical = 10.dp)
                        )

                        Text(
                            text = stringResource(R.string.unlock_advanced_tools),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = colorResource(config.textColorRes()),
                                fontWeight = FontWeight.SemiBold
                            ),
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The trial toggle appears when the view model reports a trial or the
                    // monetization debug flag is on. Debug mode shows it even when no trial
                    // exists.
                    if (viewModel.freeTrialAvailable() || SmFlowManager.Companion.getInstance().monetizationDebug()) {
                        FreeTrialSwitch(viewModel)
                    }

                    // The weekly card carries the badge and the yearly card does not. Which card
                    // is selected lives in the view model, starting from the WEEK offer set in
                    // onCreateView.
                    CardOfferView(
                        offerPeriod = OfferPeriod.WEEK,
                        isBadgeShown = true,
                        viewModel = viewModel
                    )
                    CardOfferView(
                        offerPeriod = OfferPeriod.YEAR,
                        isBadgeShown = false,
                        viewModel = viewModel
                    )

                    Spacer(Modifier.size(16.dp))

                    val interactionSource = remember { MutableInteractionSource() }
                    // A configured corner radius replaces the 20 dp default.
                    val shape = config.buttonCornerRadiusDp?.let {
                        RoundedCornerShape(it.dp)
                    } ?: RoundedCornerShape(20.dp)
                    // The purchase button buys whatever offer the view model holds as selected,
                    // not a fixed period.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                            .height(64.dp)
                            .clip(shape)
                            .background(
                                colorResource(config.accentColorRes())
                            )
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { purchaseSelectedOffer() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label reads status.freeTrialEnabled, so turning the trial toggle on
                        // swaps "continue" for the free-access text on recomposition.
                        Text(
                            text = stringResource((if (viewModel.status.freeTrialEnabled) R.string.access_for_free else R.string.continue_text)),
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight(config.buttonTextWeight()),
                            ),
                            color = colorResource(config.buttonTextColorRes()),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    }

                    // The renewal hint is shown only when an offer is selected and the trial toggle
                    // is on or monetization debug mode is set. The text reads the price and period
                    // from the selected offer.
                    if ((viewModel.status.freeTrialEnabled || SmFlowManager.getInstance().monetizationDebug()) && viewModel.status.selectedOffer != null) {
                        // The hint text fills two format arguments: the selected offer's formatted
                        // price and the view model's localised name for its period.
                        Text(
                            text = stringResource(
                                R.string.if_you_dont_cancel_hint,
                                viewModel.status.selectedOffer!!.formattedPrice(),
                                viewModel.getTextForPeriod(
                                    requireContext(),
                                    viewModel.status.selectedOffer!!.offerPeriod
                                )
                            ),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = colorResource(config.textColorRes())
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .alpha(0.85f) // diskretnejsie
                        )
                    }
                }
            }

        }
    }

    /**
     * Wraps a restore event in a MonetizationEventWrapper and hands it to the native
     * monetization's general event handler. The dialog stays open here; only the purchase callback
     * registered in onCreateView closes it.
     */
    private fun restorePurchases() {
        UserSubStatus.getInstance().nativeMonetization()
            .handleEvent(
                MonetizationEventWrapper.fromNativePaywallEventInfo(
                    NativePaywallEventInfo.forRestore()
                )
            )
    }

    /**
     * When the fragment has no activity the tap does nothing. Otherwise the activity and the view
     * model's selected offer go to the monetization layer to show the final purchase step.
     */
    private fun purchaseSelectedOffer() {
        activity?.let {
            UserSubStatus.getInstance().nativeMonetization()
                .showPurchaseFinalDetails(it, viewModel.getSelectedOffer());
        }
    }

    /**
     * setStyle only takes effect if called before the dialog is created, so it belongs in
     * onCreate. The theme makes the dialog cover the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_SmFlowLib_FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // This runs each time the view is created, so after a recreation the selection returns to
        // WEEK even though the view model survives. The cast throws if the monetization interface
        // is not NativeMonetization. After a purchase completes, its callback dismisses this
        // dialog.
        viewModel.setActiveOffer(OfferPeriod.WEEK)
        (UserSubStatus.getInstance().monetizationInterface as NativeMonetization).initOnPurchaseCallback { dismiss() }

        // Observing with viewLifecycleOwner stops toasts when the view is destroyed. Null messages
        // are ignored, and nothing is shown once the fragment has lost its context.
        GlobalUiManager.getInstance().message.observe(viewLifecycleOwner) { msgId ->
            msgId?.let {
                context?.let { ctx ->
                    Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
                }
            }
        }

        return ComposeView(requireContext()).apply {
            setContent {
                // This sets the ComposeView's own background from the config colour. It is visible
                // wherever no gradient or image is drawn.
                setBackgroundColor(context.getColor(viewModel.config.backgroundColorRes()))
                MaterialTheme {
                    NoRipple {
                        PaywallContent(
                            viewModel.config
                        ) { dismissDialog() }
                    }
                }
            }
        }
    }

    /**
     * Closes the underlying Dialog directly; it does nothing while no dialog exists.
     */
    private fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * This runs whatever closed the dialog: the close button, a completed purchase or a back
     * press. Monetization is told the paywall closed before the dismiss callback held by
     * UserSubStatus is invoked.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        UserSubStatus.getInstance().nativeMonetization().paywallClosed();
        UserSubStatus.getInstance().callOnSuperwallDismissCallback();
    }

    companion object {
        /**
         * Inside the companion object, this is the companion itself, so the fragment tag is its
         * simple class name, Companion. Each call creates and shows a new dialog instance.
         */
        fun showDialog(supportFragmentManager: FragmentManager) {
            val dialog = NativePaywallDialog()
            dialog.show(supportFragmentManager, this::class.java.simpleName)
        }
    }
}
