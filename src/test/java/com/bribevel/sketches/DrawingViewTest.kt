/*
 * Robolectric tests that act as the Dart side of the sketches app: they create the drawing
 * platform view through the platform views channel and call its host methods over Pigeon message
 * channels, draining the main looper until each reply arrives. They check that a reply waits for
 * earlier work on the view's GL thread, that disposing an older view leaves a newer view's
 * handlers in place, and that drawing calls produce results, PNG images and undo and layer updates
 * sent back to Dart.
 */
package com.bribevel.sketches

import android.os.Looper
import drawing.messaging.PigeonUtils.DrawingHostApi
import drawing.messaging.PigeonUtils.Layer
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawingViewTest {
    /**
     * Channel names are this prefix, then the API name, a dot and the method, as in
     * "DrawingHostApi.undo".
     */
    private val pigeon = "dev.flutter.pigeon.sketches."

    /** Plays Dart: calls a host method and waits (GL thread, then main looper) for its reply. */
    private fun BinaryMessenger.call(method: String, vararg args: Any?): Any? {
        // Stays null until the reply callback runs; the loop polls for up to five seconds,
        // sleeping 2 ms and draining the main looper each time so replies posted there are
        // delivered.
        var reply: List<*>? = null
        BasicMessageChannel(this, pigeon + "DrawingHostApi." + method, DrawingHostApi.getCodec())
            .send(arrayListOf(*args)) { reply = it as List<*> }
        val deadline = System.currentTimeMillis() + 5000
        while (reply == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A reply holding exactly one element is a result; any other size, or no reply before the
        // deadline, fails here.
        assertEquals("$method: one result, no error", 1, reply?.size)
        return reply!![0]
    }

    /** Plays Dart: creates the drawing platform view with this id. */
    private fun BinaryMessenger.createDrawingView(activity: MainActivity, id: Int): DrawingView {
        var created: Any? = null
        // Sends the same "create" request the Flutter framework sends; success must return the id
        // that was given.
        MethodChannel(this, "flutter/platform_views").invokeMethod(
            "create", mapOf("id" to id, "viewType" to "com.bribevel.sketches/drawingview"),
            object : MethodChannel.Result {
                override fun success(result: Any?) { created = result }
                // Any error or a missing handler fails the test at once.
                override fun error(code: String, message: String?, details: Any?) = throw AssertionError(code)
                override fun notImplemented() = throw AssertionError()
            })
        assertEquals(id, created)
        // The cast fails if the registered view is not a DrawingView.
        return activity.flutterEngine.platformViewsController.getPlatformViewById(id) as DrawingView
    }

    @Test
    fun getLayersAnswersAfterTheCallsBeforeIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        val view = dart.createDrawingView(activity, 8)
        // the engine thread is still busy with earlier work when Dart asks
        view.queueEvent { Thread.sleep(300) }
        dart.call("setPreviewMode", false)
        assertEquals(listOf(true), (dart.call("getLayers") as List<*>).map { (it as Layer).hidden })
    }

    @Test
    fun aDisposedViewNoLongerAnswersDart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        dart.createDrawingView(activity, 9)
        dart.createDrawingView(activity, 10)
        // the view that a newer one replaced leaves the newer one's handlers in place
        MethodChannel(dart, "flutter/platform_views").invokeMethod("dispose", mapOf("id" to 9), null)
        assertEquals(false, dart.call("hasClipboard"))
        MethodChannel(dart, "flutter/platform_views").invokeMethod("dispose", mapOf("id" to 10), null)
        // Starts as a non-null marker so the null check proves the callback ran with no answer
        // once view 10 is gone.
        var reply: Any? = "none"
        BasicMessageChannel(dart, pigeon + "DrawingHostApi.hasClipboard", DrawingHostApi.getCodec())
            .send(null) { reply = it }
        assertNull(reply)
    }

    @Test
    fun dartDrawsOnThePlatformView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        val received = mutableListOf<Pair<String, Any?>>()
        // Records each message the view sends Dart on these two Flutter API channels and answers
        // each with null so the sender is not left waiting.
        for (method in listOf("sendStackUpdate", "sendLayersUpdate")) {
            BasicMessageChannel(dart, pigeon + "DrawingFlutterApi." + method, DrawingHostApi.getCodec())
                .setMessageHandler { message, reply -> received.add(method to message); reply.reply(null) }
        }
        assertNotNull(dart.createDrawingView(activity, 7))

        // The colour is passed as a 32-bit ARGB value in a long.
        dart.call("setColor", 0xFFFF0000L)
        // setBrushSize answers with the size it was given.
        assertEquals(12.0, dart.call("setBrushSize", 12.0, false))
        assertEquals(true, dart.call("onPan", "touch", 10.0, 10.0, false, 0.0, 0.0, 12, 1.0, false, false))
        assertEquals(false, dart.call("onPan", "touch", 30.0, 20.0, false, 0.0, 0.0, 12, 1.0, false, true))
        val layers = dart.call("getLayers") as List<*>
        // The stroke above leaves one layer, and it is selected.
        assertEquals(true, (layers.single() as Layer).selected)
        dart.call("undo")
        dart.call("createLayer", 1, true, 64, 64)
        // A 4 by 4 preview; the first four bytes must be the PNG signature.
        val png = dart.call("savePreview", 4, 4, false, false) as ByteArray
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // saveLayer(location, width, height): the layer image is width x height (PNG header bytes 16-23)
        val layerPng = dart.call("saveLayer", 1, 3, 2) as ByteArray
        // Width 3 and height 2 as big-endian 32-bit integers.
        assertArrayEquals(byteArrayOf(0, 0, 0, 3, 0, 0, 0, 2), layerPng.copyOfRange(16, 24))

        // the stroke, the undo and the new layer each move the undo stack; the new layer is selected on top
        assertEquals(
            listOf(listOf(true, false), listOf(false, true), listOf(true, false)),
            received.filter { it.first == "sendStackUpdate" }.map { it.second })
        // The last layer update holds one list of two layers, and only the second, the new one, is
        // selected.
        val update = received.last { it.first == "sendLayersUpdate" }.second as List<*>
        assertEquals(listOf(false, true), (update.single() as List<*>).map { (it as Layer).selected })
    }
}
