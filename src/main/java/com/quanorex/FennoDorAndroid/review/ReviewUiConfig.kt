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

    class Builder {
        fun build() = ReviewUiConfig()
    }
}
