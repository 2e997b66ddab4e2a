/*
 * Draws one selectable subscription offer card for a Compose paywall, with an optional "most
 * popular" badge over its top edge. Selection lives in the view model: the card asks isActiveOffer
 * to pick its colours and font weight, and a tap passes its period to setActiveOffer. All text
 * comes from view model getters called with the current context. Colours come from config, where
 * each nullable resource field falls back to a colour derived from the border or accent colour.
 * The free-trial flag in the view model's status decides whether the right side shows one line or
 * two.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanorex.FennoDorAndroid.R

/**
 * Renders the card for offerPeriod, which is the value used both to read and to set the selection;
 * isBadgeShown only adds the overlapping badge.
 */
@Composable
fun CardOfferView(
    offerPeriod: OfferPeriod,
    isBadgeShown: Boolean,
    viewModel: NativePaywallViewmodel
) {
    val context = LocalContext.current
    // Remembered so the same source survives recomposition; together with indication = null below,
    // the tap shows no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val config = viewModel.config
    // Read once here for the container colours; the text styles below call isActiveOffer again
    // rather than reusing this value.
    val isActive = viewModel.isActiveOffer(offerPeriod)

    val unselectedBackgroundRes = config.cardUnselectedBackgroundRes
    // Fill precedence is the selected resource when active, then the optional unselected resource,
    // then the border colour at 30% alpha. For example, an inactive card with
    // cardUnselectedBackgroundRes null gets cardsBorderColor at alpha 0.3.
    val selectedBackground = if (isActive) {
        colorResource(id = config.cardSelectedBackgroundRes())
    } else if (unselectedBackgroundRes != null) {
        colorResource(id = unselectedBackgroundRes)
    } else {
        colorResource(id = config.cardsBorderColor()).copy(alpha = 0.3f)
    }

    val inactiveBorderRes = config.cardInactiveBorderColorRes
    // Same precedence as the fill, but the fallback uses 0.6 alpha, so an inactive outline stays
    // twice as opaque as an inactive fill built from the same colour.
    val selectedBorder = if (isActive) {
        colorResource(id = config.cardsBorderColor())
    } else if (inactiveBorderRes != null) {
        colorResource(id = inactiveBorderRes)
    } else {
        colorResource(id = config.cardsBorderColor()).copy(alpha = 0.6f)
    }

    Box(
        modifier = Modifier
            .padding(horizontal = 24.dp, vertical = 10.dp)
    ) {
        // Modifier order matters here. Clip comes before background so the fill follows the 10dp
        // corners, and the border repeats that shape. Clickable sits before the inner padding, so
        // the whole 64dp card, padding included, takes the tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(selectedBackground)
                .border(
                    width = 1.dp,
                    color = selectedBorder,
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { viewModel.setActiveOffer(offerPeriod) }
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // When active, the label uses cardActiveTextColor and SemiBold. Otherwise it uses
            // switchAndCardsTextColorRes with a null weight, which keeps the style's own weight.
            Text(
                text = viewModel.getOfferText(context, offerPeriod),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(
                        id = if (viewModel.isActiveOffer(offerPeriod)) viewModel.config.cardActiveTextColor() else viewModel.config.switchAndCardsTextColorRes()
                    ),
                    fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                ),
                modifier = Modifier.padding(start = 10.dp),
            )
            // The 10dp end padding mirrors the label's 10dp start padding, so both texts sit
            // equally far from the card edges.
            Column(
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With a free trial, the free-days line is stacked above price and period inside
                // the fixed 64dp height; without one, only price and period show.
                if (viewModel.status.freeTrialEnabled) {
                    Text(
                        text = viewModel.getFreeDaysText(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                id = if (viewModel.isActiveOffer(offerPeriod)) viewModel.config.cardActiveTextColor() else viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                    Text(
                        text = viewModel.getPriceAndPeriod(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                id = if (viewModel.isActiveOffer(offerPeriod)) viewModel.config.cardActiveTextColor() else viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                } else {
                    Text(
                        text = viewModel.getPriceAndPeriod(context, offerPeriod),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = colorResource(
                                id = if (viewModel.isActiveOffer(offerPeriod)) viewModel.config.cardActiveTextColor() else viewModel.config.switchAndCardsTextColorRes()
                            ),
                            fontWeight = if (viewModel.isActiveOffer(offerPeriod)) FontWeight.SemiBold else null
                        )
                    )
                }
            }
        }
        // The badge is declared after the Row in the same Box, so it draws on top of the card. The
        // 16dp x offset lines it up with the row's 16dp horizontal padding.
        if (isBadgeShown) {
            val badgeBackgroundRes = config.badgeBackgroundColorRes
            // The badge is shifted up so it overlaps the card's top edge
            Box(
                modifier = Modifier
                    .offset(x = 16.dp, y = (-11).dp)
            ) {
                // The badge is filled with badgeBackgroundColorRes when it is set, and with the
                // accent colour otherwise.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(30.dp))
                        .background(
                            color = if (badgeBackgroundRes != null) colorResource(
                                id = badgeBackgroundRes
                            ) else colorResource(id = config.accentColorRes())
                        )
                ) {
                    // The string is upper-cased after resource lookup, so translations need not be
                    // stored in capitals. The text takes the button text colour so it contrasts
                    // with the accent-coloured fill.
                    Text(
                        text = stringResource(id = R.string.most_popular).uppercase(),
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = colorResource(id = viewModel.config.buttonTextColorRes()),
                            fontWeight = FontWeight.Bold,
                        ),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
