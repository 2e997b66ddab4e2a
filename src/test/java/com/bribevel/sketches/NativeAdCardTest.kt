/*
 * Checks the native ad factory that MainActivity registers with the Google Mobile Ads plugin. The
 * factory builds an ad card from a NativeAd and an options map of large, tablet and landscape
 * flags. Its registration lasts only while the activity lives.
 */
package com.bribevel.sketches

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdCardTest {
    @Test
    fun registeredFactoryFillsTheCard() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = controller.get().flutterEngine
        // The factory is looked up under the same id MainActivity uses, and !! fails the test if
        // setup registered nothing.
        val factory = GoogleMobileAdsPlugin.getNativeAdFactory(engine, MainActivity.NATIVE_AD_FACTORY_ID)!!
        // This single ad, with a 4.5 rating and several null fields, is what the visibility
        // expectations below are written for.
        val ad = NativeAd("Headline", "Body", "Install", null, "Play", null, 4.5, null, MediaContent(ColorDrawable()))
        fun options(large: Boolean, tablet: Boolean, landscape: Boolean) =
            mutableMapOf<String, Any>("large" to large, "tablet" to tablet, "landscape" to landscape)

        // The small phone portrait card fills headline and call to action, shows body and rating,
        // and hides price, advertiser and icon.
        val card = factory.createNativeAd(ad, options(large = false, tablet = false, landscape = false))
        assertEquals("Headline", (card.headlineView as TextView).text)
        assertEquals("Install", (card.callToActionView as TextView).text)
        assertEquals(View.VISIBLE, card.bodyView!!.visibility)
        assertEquals(View.VISIBLE, card.starRatingView!!.visibility)
        assertEquals(View.GONE, card.priceView!!.visibility)
        assertEquals(View.GONE, card.advertiserView!!.visibility)
        assertEquals(View.GONE, card.iconView!!.visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.ad_attribution).visibility)

        // Builds a new card for each flag set and reads only the visibility of its attribution
        // view.
        fun attribution(large: Boolean, tablet: Boolean, landscape: Boolean) = factory
            .createNativeAd(ad, options(large, tablet, landscape)).findViewById<View>(R.id.ad_attribution).visibility
        // Among these three cases, attribution shows only when large, tablet and landscape are all
        // true; the small portrait card above also shows it.
        assertEquals(View.VISIBLE, attribution(large = true, tablet = true, landscape = true))
        assertEquals(View.GONE, attribution(large = true, tablet = false, landscape = true))
        assertEquals(View.GONE, attribution(large = false, tablet = false, landscape = true))

        // Destroying the activity must unregister the factory, so the same lookup now returns
        // null.
        controller.destroy()
        assertNull(GoogleMobileAdsPlugin.getNativeAdFactory(engine, MainActivity.NATIVE_AD_FACTORY_ID))
    }
}
