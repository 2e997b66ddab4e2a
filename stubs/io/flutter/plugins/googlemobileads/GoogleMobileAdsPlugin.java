// Stand-in for the google_mobile_ads Flutter plugin (not served; ads are not rebuilt): it keeps the native ad
// factories that the app registers for an engine under their factory ids, where Dart's ad requests would find them.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        Map<String, NativeAdFactory> forEngine = factories.computeIfAbsent(engine, e -> new HashMap<>());
        if (forEngine.containsKey(factoryId)) {
            return false;
        }
        forEngine.put(factoryId, factory);
        return true;
    }

    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> forEngine = factories.get(engine);
        return forEngine == null ? null : forEngine.remove(factoryId);
    }

    /** The factory an ad request for factoryId would use, or null. */
    public static NativeAdFactory getNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> forEngine = factories.get(engine);
        return forEngine == null ? null : forEngine.get(factoryId);
    }
}
