/*
 * Turns a loaded native ad into the inflated ad card view that Flutter displays. Each ad asset is
 * copied into its matching child view, hidden when the ad lacks it, and registered on the
 * NativeAdView. Custom options from Dart then decide whether the attribution label shows, and the
 * ad itself is bound to the view last.
 */
package app.calratro

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.bribevel.sketches.R
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.NativeAdFactory

class NativeAdViewFactory(private val inflater: LayoutInflater) : NativeAdFactory {
    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: MutableMap<String, Any>?
    ): NativeAdView {
        // All three options must be present as Booleans, because a null map or a missing key makes
        // the non-null cast throw.
        val big: Boolean = customOptions?.get("large") as Boolean
        val tablet: Boolean = customOptions?.get("tablet") as Boolean
        val landscape: Boolean = customOptions?.get("landscape") as Boolean

        // native ad card layout
        val adViewBase: NativeAdView = inflater.inflate(R.layout.native_ad_card, null) as NativeAdView

        val headline = adViewBase.findViewById(R.id.primary) as TextView
        headline.text = nativeAd.headline
        // Registering each asset view on the NativeAdView lets the ads SDK tie clicks and
        // impressions on that view to the ad.
        adViewBase.headlineView = headline

        val media = adViewBase.findViewById(R.id.media_view) as MediaView
        val mc: MediaContent? = nativeAd.mediaContent
        // Without media content the media view is still registered but left empty.
        if (mc != null) {
            media.setMediaContent(mc)
            media.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        }
        adViewBase.mediaView = media

        val price = adViewBase.findViewById(R.id.ad_price) as TextView
        price.text = nativeAd.price
        // Store, call to action, body, rating, advertiser and icon below follow the same rule as
        // the price: each is shown only when the ad supplies that asset.
        price.visibility = if (nativeAd.price != null)  View.VISIBLE else View.GONE
        adViewBase.priceView = price

        val store = adViewBase.findViewById(R.id.ad_store) as TextView
        store.text = nativeAd.store
        store.visibility = if (nativeAd.store != null)  View.VISIBLE else View.GONE
        adViewBase.storeView = store

        val callToAction = adViewBase.findViewById(R.id.ad_cta) as Button
        callToAction.text = nativeAd.callToAction
        callToAction.visibility = if (nativeAd.callToAction != null)  View.VISIBLE else View.GONE
        adViewBase.callToActionView = callToAction

        val body = adViewBase.findViewById(R.id.ad_body) as TextView
        body.text = nativeAd.body
        body.visibility = if (nativeAd.body != null)  View.VISIBLE else View.GONE
        adViewBase.bodyView = body

        val rating = adViewBase.findViewById(R.id.ad_stars) as RatingBar
        // A missing rating sets 0 stars, but the bar is hidden in that case anyway.
        rating.rating = nativeAd.starRating?.toFloat() ?: 0.0f
        rating.visibility = if (nativeAd.starRating != null)  View.VISIBLE else View.GONE
        adViewBase.starRatingView = rating

        val advertiser = adViewBase.findViewById(R.id.ad_advertiser) as TextView
        advertiser.text = nativeAd.advertiser
        advertiser.visibility = if (nativeAd.advertiser != null)  View.VISIBLE else View.GONE
        adViewBase.advertiserView = advertiser

        val icon = adViewBase.findViewById(R.id.ad_app_icon) as ImageView
        var drawable: Drawable? = null
        // An ad without an icon clears any image in the view and hides it.
        if (nativeAd.icon != null) {
            drawable = nativeAd.icon?.drawable
        }
        icon.setImageDrawable(drawable)
        icon.visibility = if (nativeAd.icon != null)  View.VISIBLE else View.GONE
        adViewBase.iconView = icon

        val attribution = adViewBase.findViewById<View>(R.id.ad_attribution)
        // Attribution shows for a small card that is not in landscape, or for a large card in
        // landscape on a tablet. For example, a large card in landscape that is not on a tablet
        // hides it, and so does a small card in landscape.
        attribution.visibility = if ((big == false && landscape == false) || (big == true && landscape == true && tablet == true))  View.VISIBLE else View.GONE

        // The ad is bound only after every asset view is filled and registered, so the SDK sees
        // the finished card.
        adViewBase.setNativeAd(nativeAd)
        return adViewBase
    }
}
