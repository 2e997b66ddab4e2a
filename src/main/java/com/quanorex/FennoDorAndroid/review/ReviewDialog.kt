/*
 * A Compose-based dialog fragment that shows a review prompt and hands the positive choice to
 * ReviewManager. The companion's showDialog creates and shows it. onCreate makes it untitled and
 * non-cancelable, and onCreateView hosts ReviewContent in a ComposeView, fed by the shared
 * ReviewManager.instance.config and a callback that dismisses the dialog. onStart then sets the
 * window to 90% of the screen width with a transparent background, so only the rounded Surface is
 * visible. The continue button dismisses and then requests a review with the host activity, while
 * the close icon only dismisses.
 */
package com.quanorex.FennoDorAndroid.review

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.quanorex.FennoDorAndroid.general.utils.NoRipple

class ReviewDialog : DialogFragment() {
    companion object {
        /**
         * Inside the companion object, this refers to the companion, so the fragment tag is the
         * companion class's simple name.
         */
        fun showDialog(supportFragmentManager: FragmentManager) {
            ReviewDialog().show(
                supportFragmentManager,
                this.javaClass.simpleName
            )
        }
    }

    @Composable
    fun ReviewContent(config: ReviewUiConfig, onDismiss: () -> Unit) {
        val context = LocalContext.current
        // Converts the screen width from pixels to dp. For example, 1080 px at density 2.625 gives
        // about 411 dp, so the image box below is about 370 by 165 dp.
        val deviceWidth: Dp = with(LocalDensity.current) {
            context.resources.displayMetrics.widthPixels.toDp()
        }

        Surface(
            shape = RoundedCornerShape(28.dp),
            color = colorResource(config.bgColorRes()),
        ) {
            Box {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The padding sits inside the fixed size, so it shrinks the drawn image. With
                    // ContentScale.Fit it gets 25 dp on every side; any other scale keeps 0 dp at
                    // the top and sides and 10 dp at the bottom, so a cropped image reaches the
                    // card edges.
                    Image(
                        painter = painterResource(config.imageRes),
                        contentScale = config.imageCropType,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(deviceWidth * 0.9f, deviceWidth * 0.4f)
                                .padding(
                                    top = if (config.imageCropType == ContentScale.Fit) 25.dp else 0.dp,
                                    bottom = if (config.imageCropType == ContentScale.Fit) 25.dp else 10.dp
                                )
                                .padding(
                                    horizontal = if (config.imageCropType == ContentScale.Fit) 25.dp else 0.dp
                                )
                    )

                    Text(
                        text = stringResource(id = config.titleText),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                        color = colorResource(ReviewManager.instance.config.textColorRes()),
                    )

                    Text(
                        text = stringResource(id = config.appNameText),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                        color = colorResource(ReviewManager.instance.config.appNameTextColor),
                    )

                    Text(
                        text = stringResource(id = config.descriptionText),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 24.dp, horizontal = 20.dp),
                        color = colorResource(ReviewManager.instance.config.textColorRes()),
                    )

                    // The clickable sets indication to null, so a tap shows no press feedback. If
                    // the fragment is no longer attached to an activity, activity is null and the
                    // tap does nothing.
                    Box(
                        modifier = Modifier
                            .padding(top = 14.dp, bottom = 12.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(colorResource(config.accentColorRes()))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {
                                    activity?.let {
                                        // Dismisses first and then passes the activity to
                                        // requestReviewToApi, so the review request starts after
                                        // this dialog has been asked to close.
                                        onDismiss.invoke()
                                        ReviewManager.instance.requestReviewToApi(it)
                                    }
                                }
                            )
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Uses the Fragment's getString rather than stringResource, so the text is
                        // resolved from the fragment's resources and needs the fragment to be
                        // attached.
                        Text(
                            text = getString(config.buttonText),
                            color = colorResource(config.buttonContinueTextColorRes()),
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                            modifier = Modifier.padding(vertical = 4.dp, horizontal = 16.dp),
                        )
                    }
                }

                // Declared after the Column inside the same Box, so it is drawn on top of the
                // image at the top-start corner. Its 40 dp touch target is larger than the 24 dp
                // icon.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp)
                        .size(40.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                onDismiss.invoke()
                            }
                        ), contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "close review dialog",
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(config.textColorRes()).copy(alpha = 0.75f)
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0 as the theme keeps the default dialog theme and only removes the title bar.
        setStyle(STYLE_NO_TITLE, 0)
        // Back presses and outside touches do not close the dialog, so only the close icon or the
        // continue button dismisses it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    NoRipple {
                        // Passes the shared config object, and the dismiss callback closes the
                        // hosting Dialog.
                        ReviewContent(ReviewManager.instance.config) {
                            dialog?.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()

        // The window is sized in onStart because the dialog's window exists by then. A 1080 px
        // screen gives a 972 px wide window, which matches the 0.9 width factor used for the
        // image.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Clears the window's default background so the Surface's 28 dp rounded corners are not
        // drawn over a rectangle.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
