// Stand-in for the Google Mobile Ads SDK (an ad service, not served): the media of a native ad, its main image.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
