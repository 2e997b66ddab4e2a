/*
 * Offer periods the paywall can show; `UNKNOWN` maps to empty texts in the view model.
 */
package com.quanorex.FennoDorAndroid.monetization.dialog

enum class OfferPeriod {
    UNKNOWN,
    WEEK,
    YEAR;
}
