/*
 * Draws the paywall's free-trial card, taking all of its colors, texts and state from the view
 * model's config and status. On each recomposition, status.freeTrialEnabled decides the card fill,
 * the card border, the check-circle styling and which texts appear. Tapping anywhere on the card
 * calls toggleFreeTrial, and the card then shows whatever the flag holds on the next
 * recomposition. When the flag is on, a detail row below the card shows the selected offer's trial
 * price, a due-today label and the free-days text. When it is off, a 10dp spacer is drawn in place
 * of that row.
 */
package com.quanorex.FennoDorAndroid.monetization.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanorex.FennoDorAndroid.R

@Composable
fun FreeTrialSwitch(viewModel: NativePaywallViewmodel) {
    val context = LocalContext.current
    // The interaction source is remembered so the same instance is kept across recompositions; it
    // is passed to clickable with indication set to null, so a tap draws no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val config = viewModel.config

    val freeAccess = viewModel.status.freeTrialEnabled
    val unselectedBackgroundColor = config.cardUnselectedBackgroundRes
    // Fill colors are chosen in priority order: the selected color when the trial is on, then the
    // optional unselected override, then the border color at 30% alpha. For example, with the
    // trial off and no override, the fill is the border color with alpha 0.3.
    val backgroundColor = when {
        freeAccess -> colorResource(config.cardSelectedBackgroundRes())
        unselectedBackgroundColor != null -> colorResource(unselectedBackgroundColor)
        else -> colorResource(config.cardsBorderColor()).copy(alpha = 0.3f)
    }
    val inactiveBorderColor = config.cardInactiveBorderColorRes
    // The border follows the same chain: the full border color when the trial is on, then the
    // optional inactive override, then the border color at 60% alpha.
    val borderColor = when {
        freeAccess -> colorResource(config.cardsBorderColor())
        inactiveBorderColor != null -> colorResource(inactiveBorderColor)
        else -> colorResource(config.cardsBorderColor()).copy(alpha = 0.6f)
    }

    Column(
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Modifier order matters here. Clip comes before background so the fill follows the 10dp
        // corners, and clickable comes before padding so the horizontal padding is also tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(backgroundColor)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .clickable(interactionSource, indication = null) {
                    viewModel.toggleFreeTrial()
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the check circle does not use, which
            // keeps the circle at the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // When the trial is on, one semi-bold line is shown in the active text color. When
                // it is off, two lines are shown in the card text color, medium then small.
                if (viewModel.status.freeTrialEnabled) {
                    Text(
                        text = stringResource(R.string.free_access_enabled),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(viewModel.config.cardActiveTextColor()),
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                } else {
                    Text(
                        text = stringResource(R.string.not_sure_yet),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(viewModel.config.switchAndCardsTextColorRes())
                        )
                    )
                    Text(
                        text = stringResource(R.string.enable_free_access),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.switchAndCardsTextColorRes())
                        )
                    )
                }
            }

            // The circle is filled with the accent color only when the trial is on and is
            // transparent otherwise. Its border reuses the inactive override, but its final
            // fallback is the accent color at 85% alpha rather than the border color.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(
                        if (viewModel.status.freeTrialEnabled) colorResource(viewModel.config.accentColorRes())
                        else colorResource(R.color.transparent)
                    )
                    .border(
                        1.dp,
                        when {
                            freeAccess -> colorResource(config.accentColorRes())
                            inactiveBorderColor != null -> colorResource(inactiveBorderColor)
                            else -> colorResource(config.accentColorRes()).copy(alpha = 0.85f)
                        },
                        CircleShape
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The icon is always laid out at 24dp and only its alpha changes between 1 and 0,
                // so the circle keeps the same size whether it is checked or not.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "",
                    modifier = Modifier
                        .size(24.dp)
                        .alpha(
                            if (viewModel.status.freeTrialEnabled) {
                                1f
                            } else {
                                0f
                            }
                        ),
                    tint = colorResource(viewModel.config.buttonTextColorRes())
                )
            }
        }
        // due today
        if (viewModel.status.freeTrialEnabled) {
            // SpaceBetween places the price and due-today group at the start of the row and the
            // free-days text at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // If status.selectedOffer is null, this text is empty rather than failing, so
                    // the due-today label stands alone.
                    Text(
                        text = viewModel.status.selectedOffer?.formattedTrialPrice() ?: "",
                        modifier = Modifier.padding(end = 5.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.textColorRes())
                        )
                    )
                    Text(
                        text = stringResource(R.string.due_today),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = colorResource(viewModel.config.textColorRes())
                        )
                    )
                }
                // The free-days text is built from the context captured at the top of the function
                // and the offer's period. A null offer gives an empty string.
                Text(
                    text = viewModel.status.selectedOffer?.let { offer ->
                        viewModel.getFreeDaysText(context, offer.offerPeriod)
                    } ?: "",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = colorResource(viewModel.config.textColorRes()),
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        } else {
            // The spacer keeps a fixed gap under the card while the detail row is hidden.
            Spacer(Modifier.fillMaxWidth().height(10.dp))
        }
    }
}
