/*
 * Holds the resource ids the in-house review dialog draws from, each with a library default.
 * Builder starts from the all-default config, and each setter replaces it with a copy that changes
 * one field. Unset fields therefore keep their defaults, and a setter called twice keeps the last
 * value. The four colour ids are private constructor properties, read through plain functions.
 */
package com.quanorex.FennoDorAndroid.review

import androidx.compose.ui.layout.ContentScale
import com.quanorex.FennoDorAndroid.R

/**
 * Resources of the in-house review dialog: image, texts (string ids) and colours (colour ids).
 */
data class ReviewUiConfig(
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

    class Builder {
        /**
         * Starts as ReviewUiConfig(), so build() with no setters called returns the defaults.
         */
        private var config = ReviewUiConfig()

        fun image(res: Int) = apply { config = config.copy(imageRes = res) }
        fun imageCropType(cropType: ContentScale) = apply { config = config.copy(imageCropType = cropType) }
        fun titleText(res: Int) = apply { config = config.copy(titleText = res) }
        fun appNameText(res: Int) = apply { config = config.copy(appNameText = res) }
        fun descriptionText(res: Int) = apply { config = config.copy(descriptionText = res) }
        fun buttonText(res: Int) = apply { config = config.copy(buttonText = res) }
        fun appNameTextColor(colorRes: Int) = apply { config = config.copy(appNameTextColor = colorRes) }
        fun backgroundColor(colorRes: Int) = apply { config = config.copy(bgColorRes = colorRes) }
        fun textColor(colorRes: Int) = apply { config = config.copy(textColorRes = colorRes) }
        fun accentColor(colorRes: Int) = apply { config = config.copy(accentColorRes = colorRes) }
        fun buttonTextColor(colorRes: Int) = apply { config = config.copy(buttonContinueTextColorRes = colorRes) }

        /**
         * Returns the current immutable copy; setter calls made afterwards create new copies and
         * leave an already built config unchanged.
         */
        fun build() = config
    }
}
