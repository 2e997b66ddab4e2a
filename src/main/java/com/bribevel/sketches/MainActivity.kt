package com.bribevel.sketches

import android.os.Bundle
import app.calratro.DrawingViewPlugin
import app.calratro.InfoChannelPlugin
import app.calratro.NativeAdViewFactory
import com.quanorex.FennoDorAndroid.SmFlowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import pigeon.flows.SmFlowsFlutterPlugin

// The app's Flutter activity: a FlutterFragmentActivity, so that the library's dialogs get a FragmentActivity.
class MainActivity : FlutterFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The library's observer reports the app coming to the foreground, going to the background and ending
        lifecycle.addObserver(SmFlowManager.instance.generateAppLifecycleObserver())
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(InfoChannelPlugin())
        flutterEngine.plugins.add(DrawingViewPlugin())
        flutterEngine.plugins.add(SmFlowsFlutterPlugin())
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, NATIVE_AD_FACTORY_ID, NativeAdViewFactory(layoutInflater))
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, NATIVE_AD_FACTORY_ID)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        // The factory id that Dart's native ads name
        const val NATIVE_AD_FACTORY_ID = "nativeAdCard"
    }
}
