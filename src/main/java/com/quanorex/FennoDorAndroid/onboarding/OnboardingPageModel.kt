/*
 * Describes one onboarding page by string and drawable resource ids. Its getters substitute an
 * empty string for a missing description and a Google base library drawable for a missing image.
 * titleAndImage builds a page with no description, so hasDescription() reports false for it.
 */
package com.quanorex.FennoDorAndroid.onboarding

import com.google.android.gms.base.R
import com.quanorex.FennoDorAndroid.R as AppResources

data class OnboardingPageModel(
    val titleRes: Int,
    val descriptionRes: Int? = null,
    val imageRes: Int?
) {
    fun hasDescription(): Boolean = descriptionRes != null
    fun getDescriptionRes(): Int = descriptionRes ?: AppResources.string.empty_string
    fun getImageRes(): Int = imageRes ?: R.drawable.common_full_open_on_phone

    companion object {
        fun titleAndImage(titleRes: Int, imageRes: Int?): OnboardingPageModel {
            return OnboardingPageModel(
                titleRes = titleRes,
                descriptionRes = null,
                imageRes = imageRes
            )
        }
    }
}
