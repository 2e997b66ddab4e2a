/*
 * Holds optional color, text and corner-radius resource ids, the page list and a layout type for
 * the onboarding screens. The nested Builder gathers the same values through chained setters, and
 * build() passes them to the constructor. The resolver methods then swap any null for a default,
 * so every resolver except buttonCornerRadiusDp() returns a usable id.
 */
package com.quanorex.FennoDorAndroid.onboarding

import androidx.cardview.R
import com.quanorex.FennoDorAndroid.R as AppResources

/**
 * A simple class for the customization of the onBoarding.
 * For keeping things simple, just provide the resources identifiers (non runtime ones).
 */
class OnBoardingUiConfig(
    private val backgroundColorRes: Int? = null,
    private var textColorRes: Int? = null,
    private var titleColorRes: Int? = null,
    private val indicatorUnselectedPageColor: Int? = null,
    private val accentColorRes: Int? = null,
    private var buttonNextTextColor: Int? = null,
    private val buttonNextTextRes: Int? = null,
    private val buttonLastSlideTextRes: Int? = null,
    val pages: List<OnboardingPageModel> = emptyList(),
    private val type: OnBoardingType = OnBoardingType.TITLE_IMAGE_DESCRIPTION,
    private val buttonCornerRadiusDp: Int? = null
) {

    /**
     * Defaults to TITLE_IMAGE_DESCRIPTION in both the constructor and the Builder.
     */
    val onboardingType: OnBoardingType
        get() = type

    /**
     * Each setter stores one value and returns this Builder via apply, so calls chain in any
     * order; calling a setter again overwrites the earlier value.
     */
    data class Builder(
        private var backgroundColorRes: Int? = null,
        private var textColorRes: Int? = null,
        private var titleColorRes: Int? = null,
        private var indicatorUnselectedPageColor: Int? = null,
        private var accentColorRes: Int? = null,
        private var buttonNextTextColor: Int? = null,
        private var buttonNextText: Int? = null,
        private var buttonLastSlideText: Int? = null,
        private var pages: ArrayList<OnboardingPageModel> = ArrayList(),
        private var type: OnBoardingType = OnBoardingType.TITLE_IMAGE_DESCRIPTION,
        private var buttonCornerRadiusDp: Int? = null
    ) {
        fun backgroundColor(colorRes: Int) = apply { this.backgroundColorRes = colorRes }
        fun textColor(colorRes: Int) = apply { this.textColorRes = colorRes }
        fun titleColorRes(colorRes: Int) = apply { this.titleColorRes = colorRes }
        fun unselectedIndicatorColor(colorRes: Int) =
            apply { this.indicatorUnselectedPageColor = colorRes }

        fun accentColor(colorRes: Int) = apply { this.accentColorRes = colorRes }
        fun buttonTextColor(colorRes: Int) = apply { this.buttonNextTextColor = colorRes }
        /**
         * Passing null for either label clears it, and the config then falls back to the app's
         * next or continue_text string for that label.
         */
        fun slidesButtonsText(slidesTextRes: Int?, lastSlideText: Int?) = apply {
            this.buttonNextText = slidesTextRes
            this.buttonLastSlideText = lastSlideText
        }

        fun type(onboardingType: OnBoardingType) = apply { this.type = onboardingType }
        fun buttonCornerRadius(dp: Int) = apply { this.buttonCornerRadiusDp = dp }
        /**
         * Pages keep their call order in the built config, and adding the same page twice keeps
         * both entries.
         */
        fun addPage(page: OnboardingPageModel): Builder {
            pages.add(page)
            return this
        }

        /**
         * The Builder's buttonNextText and buttonLastSlideText map to the constructor's
         * Res-suffixed parameters; every other value passes under the same name.
         */
        fun build() = OnBoardingUiConfig(
            backgroundColorRes = backgroundColorRes,
            textColorRes = textColorRes,
            titleColorRes = titleColorRes,
            indicatorUnselectedPageColor = indicatorUnselectedPageColor,
            accentColorRes = accentColorRes,
            buttonNextTextColor = buttonNextTextColor,
            buttonNextTextRes = buttonNextText,
            buttonLastSlideTextRes = buttonLastSlideText,
            pages = pages,
            type = type,
            buttonCornerRadiusDp = buttonCornerRadiusDp
        )
    }

    /**
     * Here R is the cardview library's R, so the color defaults are its card background colors,
     * while grey and the button strings come from the app.
     */
    fun indicatorUnselectedPageColor(): Int = indicatorUnselectedPageColor ?: AppResources.color.grey
    fun accentColorRes(): Int = accentColorRes ?: R.color.cardview_dark_background
    fun bgColorRes(): Int = backgroundColorRes ?: R.color.cardview_light_background
    fun buttonContinueTextColorRes(): Int = buttonNextTextColor ?: R.color.cardview_light_background
    fun getNextSlideButtonText(): Int = buttonNextTextRes ?: AppResources.string.next
    fun getContinueSlideButtonText(): Int = buttonLastSlideTextRes ?: AppResources.string.continue_text
    /**
     * There is no default here: null reaches the caller, which must pick its own radius.
     */
    fun buttonCornerRadiusDp(): Int? = buttonCornerRadiusDp
    /**
     * An unset title color follows textColorRes(), so a custom text color also colors titles.
     */
    fun titleColor(): Int = titleColorRes ?: textColorRes()
    fun textColorRes(): Int = textColorRes ?: R.color.cardview_dark_background

    enum class OnBoardingType {
        TITLE_IMAGE_DESCRIPTION,
        IMAGE_EXPANDED_AND_MODAL;
    }
}
