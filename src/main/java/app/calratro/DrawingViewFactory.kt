/*
 * Builds a native drawing view for each embedding Flutter requests, passing it the engine's
 * messenger so the view can talk to Dart.
 */
package app.calratro

import android.content.Context
import com.bribevel.sketches.FlutterDrawingPlatformView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class DrawingViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The args are ignored, and a null context throws here.
        return FlutterDrawingPlatformView(context!!, messenger)
    }
}
