/*
 * Registers the drawing view factory under a fixed view type, which the Dart side must match
 * exactly to embed it; detaching from the engine does nothing.
 */
package app.calratro

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin

class DrawingViewPlugin : FlutterPlugin {
    override fun onAttachedToEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
            "com.bribevel.sketches/drawingview",
            DrawingViewFactory(binding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
