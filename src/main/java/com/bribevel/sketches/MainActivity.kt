package com.bribevel.sketches

import app.calratro.InfoChannelPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

// The app's Flutter activity: a FlutterFragmentActivity, so that the library's dialogs get a FragmentActivity.
class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(InfoChannelPlugin())
    }
}
