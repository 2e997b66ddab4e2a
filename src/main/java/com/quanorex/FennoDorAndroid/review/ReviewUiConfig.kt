package com.quanorex.FennoDorAndroid.review

import androidx.compose.ui.layout.ContentScale
import com.quanorex.FennoDorAndroid.R

/**
 * Resources of the in-house review dialog: image, texts (string ids) and colours (colour ids).
 */
class ReviewUiConfig(
    val imageRes: Int = R.drawable.splash_app_image,
    val imageCropType: ContentScale = ContentScale.Fit,
    val titleText: Int = R.string.review_title,
    val appNameText: Int = R.string.review_app_name,
    val descriptionText: Int = R.string.review_description,
    val buttonText: Int = R.string.continue_text,
    val appNameTextColor: Int = R.color.accent,
    private val bgColorRes: Int = R.color.white,
    private val textColorRes: Int = R.color.grey,
    private val accentColorRes: Int = R.color.accent,
    private val buttonContinueTextColorRes: Int = R.color.white,
) {
    fun bgColorRes(): Int = bgColorRes
    fun textColorRes(): Int = textColorRes
    fun accentColorRes(): Int = accentColorRes
    fun buttonContinueTextColorRes(): Int = buttonContinueTextColorRes

    class Builder(
        private var imageRes: Int = R.drawable.splash_app_image,
        private var imageCropType: ContentScale = ContentScale.Fit,
        private var titleText: Int = R.string.review_title,
        private var appNameText: Int = R.string.review_app_name,
        private var descriptionText: Int = R.string.review_description,
        private var buttonText: Int = R.string.continue_text,
        private var appNameTextColor: Int = R.color.accent,
        private var bgColorRes: Int = R.color.white,
        private var textColorRes: Int = R.color.grey,
        private var accentColorRes: Int = R.color.accent,
        private var buttonContinueTextColorRes: Int = R.color.white,
    ) {
        fun image(res: Int) = apply { this.imageRes = res }
        fun imageCropType(cropType: ContentScale) = apply { this.imageCropType = cropType }
        fun titleText(res: Int) = apply { this.titleText = res }
        fun appNameText(res: Int) = apply { this.appNameText = res }
        fun descriptionText(res: Int) = apply { this.descriptionText = res }
        fun buttonText(res: Int) = apply { this.buttonText = res }
        fun appNameTextColor(colorRes: Int) = apply { this.appNameTextColor = colorRes }
        fun backgroundColor(colorRes: Int) = apply { this.bgColorRes = colorRes }
        fun textColor(colorRes: Int) = apply { this.textColorRes = colorRes }
        fun accentColor(colorRes: Int) = apply { this.accentColorRes = colorRes }
        fun buttonTextColor(colorRes: Int) = apply { this.buttonContinueTextColorRes = colorRes }

        fun build() = ReviewUiConfig(
            imageRes = imageRes,
            imageCropType = imageCropType,
            titleText = titleText,
            appNameText = appNameText,
            descriptionText = descriptionText,
            buttonText = buttonText,
            appNameTextColor = appNameTextColor,
            bgColorRes = bgColorRes,
            textColorRes = textColorRes,
            accentColorRes = accentColorRes,
            buttonContinueTextColorRes = buttonContinueTextColorRes
        )
    }
}
