/*
 * Holds optional Android resource ids for the splash screen and turns each into a value the view
 * can use. A Builder collects the ids through chained setters, and build() passes them to the
 * constructor. Each getter returns the stored id or a fixed default from the app or the cardview
 * library. Only the background image, title text and corner radius stay nullable, and for them
 * null means not set.
 */
package com.quanorex.FennoDorAndroid.splash

import com.quanorex.FennoDorAndroid.R

/**
 * This class provide UI resources for the Splash view
 * @params is passed by the builder
 * */
class SplashUiConfig(private val bgColorRes: Int? = null,
                     private val bgImageRes: Int? = null,
                     private val imageIconRes: Int? = null,
                     private val buttonColorRes: Int? = null,
                     private val buttonTextColorRes: Int? = null,
                     private val buttonTextRes: Int? = null,
                     private val linksTextColorRes: Int? = null,
                     private val titleTextRes: Int? = null,
                     private var titleColorRes: Int? = null,
                     private var titleSizeRes: Int? = null,
                     private val buttonCornerRadiusDp: Int? = null) {
    // Getters

    fun bgColorRes  (): Int       = bgColorRes
        ?: R.color.transparent
    /**
     * There is no fallback here, so null means no background image, unlike bgColorRes, which falls
     * back to transparent.
     */
    fun bgImageRes  (): Int?      = bgImageRes
    fun imageIconRes(): Int       = imageIconRes
        ?: R.drawable.splash_app_image

    /**
     * The button, links and title colors all default to the cardview dark background, while the
     * button text defaults to the light one, so an unconfigured button shows light text on a dark
     * fill.
     */
    fun buttonColorRes (): Int  = buttonColorRes
        ?: androidx.cardview.R.color.cardview_dark_background

    fun buttonTextColor(): Int  = buttonTextColorRes
        ?: androidx.cardview.R.color.cardview_light_background

    fun buttonTextRes  (): Int  = buttonTextRes
        ?: R.string.continue_text

    fun linksTextColor (): Int  = linksTextColorRes
        ?: androidx.cardview.R.color.cardview_dark_background

    fun titleColor     (): Int  = titleColorRes
        ?: androidx.cardview.R.color.cardview_dark_background

    /**
     * This returns a dimension resource id rather than a size, and it still has to be resolved
     * against resources.
     */
    fun titleSize      (): Int  = titleSizeRes
        ?: R.dimen.title_splash_size

    /**
     * Null means no title text was set, and there is no default string.
     */
    fun titleText      (): Int? = titleTextRes

    /**
     * Unlike the other fields, this is a plain dp count rather than a resource id, and null means
     * none was set.
     */
    fun buttonCornerRadiusDp(): Int? = buttonCornerRadiusDp

    /**
     * Builder class for `SplashUiConfig`.
     *
     * This builder provides a fluent interface for constructing `SplashUiConfig` objects.
     * It allows you to optionally set properties such as background colors, button styles,
     * text content, and sizes.
     */
    class Builder(
        private var bgColorRes        : Int? = null,
        private var bgImageRes        : Int? = null,
        private var imageIconRes      : Int? = null,
        private var buttonColorRes    : Int? = null,
        private var buttonTextColorRes: Int? = null,
        private var buttonTextRes     : Int? = null,
        private var linksTextColorRes : Int? = null,
        private var titleTextRes      : Int? = null,
        private var titleColorRes     : Int? = null,
        private var titleSizeRes      : Int? = null,
        private var buttonCornerRadiusDp : Int? = null    // corner radius in dp
    ) {


        /**
         * The arguments are positional and every one is Int?, so swapping two would still compile
         * and would silently mix up resources.
         */
        fun build(): SplashUiConfig = SplashUiConfig(bgColorRes, bgImageRes, imageIconRes, buttonColorRes,
                                                     buttonTextColorRes, buttonTextRes, linksTextColorRes,
                                                     titleTextRes, titleColorRes, titleSizeRes,
                                                     buttonCornerRadiusDp)

        // Setters
        // they return the same object
        // so I can create the object progressively and call then a build() method to get the SplashUiConfig object

        fun backgroundColor  (res: Int) = apply { bgColorRes         = res }
        /**
         * Each setter overwrites its field and returns this Builder, so a later call for the same
         * property wins: buttonColor(a).buttonColor(b) builds with b. No setter resets a field to
         * null.
         */
        fun backgroundImage  (res: Int) = apply { bgImageRes         = res }
        fun imageIcon        (res: Int) = apply { imageIconRes       = res }
        fun buttonColor      (res: Int) = apply { buttonColorRes     = res }
        fun buttonTextColor  (res: Int) = apply { buttonTextColorRes = res }
        fun buttonText       (res: Int) = apply { buttonTextRes      = res }
        fun linksTextColor   (res: Int) = apply { linksTextColorRes  = res }
        fun titleText        (res: Int) = apply { titleTextRes       = res }
        fun titleColor(colorRes: Int) = apply { titleColorRes      = colorRes }
        fun titleSize (sizeRes : Int) = apply { titleSizeRes       = sizeRes }
        fun buttonCornerRadius(dp: Int): Builder = apply { buttonCornerRadiusDp = dp }
    }
}
