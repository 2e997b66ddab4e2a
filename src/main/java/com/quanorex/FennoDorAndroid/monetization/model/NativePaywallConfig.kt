package com.quanorex.FennoDorAndroid.monetization.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.quanorex.FennoDorAndroid.R

/**
 * Configuration for native paywall UI.
 *
 * Most properties are resource IDs (Int); unset values fall back to defaults.
 *
 * Use [Builder] to construct instances fluently:
 * ```kotlin
 * val config = NativePaywallConfig.Builder()
 *     .accentColor(R.color.purple)
 *     .textColor(R.color.white200)
 *     .backgroundImage(R.drawable.paywall_background)
 *     .cardSelectedBackground(R.color.purple)
 *     .build()
 * ```
 */
class NativePaywallConfig(
    // App branding
    private val appIconRes: Int? = null,

    // Background
    private val backgroundColorRes: Int? = null,
    @get:JvmName("backgroundImageRes")
    val backgroundImageRes: Int? = null,

    // Text
    private val switchAndCardsTextColorRes: Int? = null,
    private val textColorRes: Int? = null,

    // Accent & Buttons
    private val accentColorRes: Int? = null,
    private val buttonTextColorRes: Int? = null,

    // Pricing cards base

    private val cardsBorderColor: Int? = null,

    // Active/Selected card
    private val cardActiveTextColor: Int? = null,
    private val cardSelectedBackgroundRes: Int? = null,

    // Inactive card
    @get:JvmName("cardUnselectedBackgroundRes")
    val cardUnselectedBackgroundRes: Int? = null,
    @get:JvmName("cardInactiveBorderColorRes")
    val cardInactiveBorderColorRes: Int? = null,

    // Badge (discount)
    @get:JvmName("badgeBackgroundColorRes")
    val badgeBackgroundColorRes: Int? = null,

    // Background gradient
    @get:JvmName("backgroundGradientStartColorRes")
    val backgroundGradientStartColorRes: Int? = null,
    @get:JvmName("backgroundGradientEndColorRes")
    val backgroundGradientEndColorRes: Int? = null,

    // Button shape
    @get:JvmName("buttonCornerRadiusDp")
    val buttonCornerRadiusDp: Int? = null,

    // Font
    private val buttonTextWeightValue: Int? = null,

    ) {

    /** App icon drawable resource, never null thanks to default. */
    fun appIconRes(): Int = appIconRes ?: R.drawable.splash_app_image

    /** Background color resource, defaults to transparent. */
    fun backgroundColorRes(): Int = backgroundColorRes ?: R.color.transparent

    /** Text color resource for labels and values, defaults to white. */
    fun textColorRes(): Int = textColorRes ?: R.color.white

    /** Accent color for badges, borders, and highlights, defaults to brand accent. */
    fun accentColorRes(): Int = accentColorRes ?: R.color.accent

    /** Button text color resource, defaults to white. */
    fun buttonTextColorRes(): Int = buttonTextColorRes ?: R.color.white

    /** Button text weight, defaults to bold (700). */
    fun buttonTextWeight(): Int = buttonTextWeightValue ?: 700

    /** Card border color resource, defaults to white. */
    fun cardsBorderColor(): Int = cardsBorderColor?: R.color.white

    /** Text color for active/selected card price and names, defaults to grey. */
    fun cardActiveTextColor(): Int = cardActiveTextColor ?: R.color.grey

    /** Background color resource for the selected card, defaults to white. */
    fun cardSelectedBackgroundRes(): Int = cardSelectedBackgroundRes ?: R.color.white

    /** Text color for subscription name and period text, defaults to grey. */
    fun switchAndCardsTextColorRes(): Int = switchAndCardsTextColorRes ?: R.color.grey

    /**
     * Mutable collector for NativePaywallConfig. Every field starts null, so Builder() with no
     * setters yields a config whose fallback accessors all return their defaults and whose public
     * properties stay null.
     */
    class Builder(
        private var backgroundColorRes: Int? = null,
        private var backgroundImageRes: Int? = null,
        private var switchAndCardsTextColorRes: Int? = null,
        private var textColorRes: Int? = null,
        private var accentColorRes: Int? = null,
        private var buttonTextColorRes: Int? = null,
        private var appIconRes: Int? = null,
        private var cardsBorderColor: Int? = null,
        private var cardActiveTextColor: Int? = null,
        private var cardSelectedBackgroundRes: Int? = null,
        private var cardUnselectedBackgroundRes: Int? = null,
        private var cardInactiveBorderColorRes: Int? = null,
        private var badgeBackgroundColorRes: Int? = null,
        private var backgroundGradientStartColorRes: Int? = null,
        private var backgroundGradientEndColorRes: Int? = null,
        private var buttonCornerRadiusDp: Int? = null,
        private var buttonTextWeightValue: Int? = null
    ) {
        /**
         * Each setter overwrites any earlier value, so the last call wins, and returns this
         * builder for chaining. Resource IDs are not checked here.
         */
        fun accentColor(@ColorRes res: Int) = apply { this.accentColorRes = res }
        /**
         * Left unset, appIconRes() falls back to R.drawable.splash_app_image.
         */
        fun appIcon(@DrawableRes res: Int) = apply { this.appIconRes = res }
        fun backgroundColor(@ColorRes res: Int) = apply { this.backgroundColorRes = res }
        /**
         * Gradient colours have no fallback; unset, the public property stays null and readers
         * must handle that.
         */
        fun backgroundGradientEndColor(@ColorRes res: Int) = apply { this.backgroundGradientEndColorRes = res }
        fun backgroundGradientStartColor(@ColorRes res: Int) = apply { this.backgroundGradientStartColorRes = res }
        /**
         * No fallback exists for the background image, unlike backgroundColor, which defaults to
         * transparent.
         */
        fun backgroundImage(@DrawableRes res: Int) = apply { this.backgroundImageRes = res }
        fun badgeBackgroundColor(@ColorRes res: Int) = apply { this.badgeBackgroundColorRes = res }
        /**
         * A plain dp value, not a resource ID, so it carries no resource annotation; it has no
         * fallback either.
         */
        fun buttonCornerRadius(dp: Int) = apply { this.buttonCornerRadiusDp = dp }
        fun buttonTextColor(@ColorRes res: Int) = apply { this.buttonTextColorRes = res }
        /**
         * Stored as given; when never set, the config reports 700 (bold).
         */
        fun buttonTextWeight(weight: Int) = apply { this.buttonTextWeightValue = weight }
        fun cardActiveTextColor(@ColorRes res: Int) = apply { this.cardActiveTextColor = res }
        fun cardInactiveBorderColor(@ColorRes res: Int) = apply { this.cardInactiveBorderColorRes = res }
        fun cardSelectedBackground(@ColorRes res: Int) = apply { this.cardSelectedBackgroundRes = res }
        /**
         * Takes a drawable, while the selected-card setter takes a colour.
         */
        fun cardUnselectedBackground(@DrawableRes res: Int) = apply { this.cardUnselectedBackgroundRes = res }
        fun cardsBorderColor(@ColorRes res: Int) = apply { this.cardsBorderColor = res }
        /**
         * Spelled with a Res suffix unlike its siblings; it feeds the accessor that defaults to
         * grey.
         */
        fun switchAndCardsTextColorRes(@ColorRes res: Int) = apply { this.switchAndCardsTextColorRes = res }
        fun textColor(@ColorRes res: Int) = apply { this.textColorRes = res }
        /**
         * Arguments are positional and must follow the constructor's parameter order exactly. All
         * are Int?, so a swapped pair still compiles and silently puts values in the wrong slot.
         */
        fun build() = NativePaywallConfig(
            appIconRes,
            backgroundColorRes,
            backgroundImageRes,
            switchAndCardsTextColorRes,
            textColorRes,
            accentColorRes,
            buttonTextColorRes,
            cardsBorderColor,
            cardActiveTextColor,
            cardSelectedBackgroundRes,
            cardUnselectedBackgroundRes,
            cardInactiveBorderColorRes,
            badgeBackgroundColorRes,
            backgroundGradientStartColorRes,
            backgroundGradientEndColorRes,
            buttonCornerRadiusDp,
            buttonTextWeightValue
        )
    }
}
