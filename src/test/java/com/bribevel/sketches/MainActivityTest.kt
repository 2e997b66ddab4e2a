/*
 * Robolectric tests of the info method channel that MainActivity's Flutter engine answers. They
 * call it the way Dart would, through a MethodChannel on the engine's messenger, or call
 * InfoChannelPlugin directly, and check the replies for screen size, flavor name, unknown methods
 * and a missing asset. The private Reply class records success values and unimplemented calls, and
 * it turns an error reply into a failed assertion.
 */
package com.bribevel.sketches

import android.os.Looper
import app.calratro.InfoChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reply is read right after invokeMethod returns, so the first two tests depend on the answer
     * arriving by then.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorCode)
        override fun notImplemented() { notImplemented = true }
    }

    @Test
    fun infoChannelAnswersDart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, "com.bribevel.sketches/infos")
        val metrics = activity.resources.displayMetrics

        val device = Reply().also { dart.invokeMethod("deviceData", null, it) }.value as Map<*, *>
        // portrait: the long side is sent as the width
        assertEquals(maxOf(metrics.widthPixels, metrics.heightPixels), device["width"])
        // Suppose the metrics are 1080 by 1920 pixels: width must be 1920 and height 1080. Using
        // max and min keeps the check valid whichever way round the shadow reports the sides.
        assertEquals(minOf(metrics.widthPixels, metrics.heightPixels), device["height"])
        // Density arrives as a Double, so the Float from displayMetrics is widened first;
        // assertEquals on a Float and a Double would fail.
        assertEquals(metrics.density.toDouble(), device["pixelDensity"])
        assertEquals("google", Reply().also { dart.invokeMethod("getFlavorName", null, it) }.value)
        // An unknown method must end in notImplemented, not in error, which Reply would turn into
        // a failure.
        assertTrue(Reply().also { dart.invokeMethod("noSuchMethod", null, it) }.notImplemented)
    }

    @Test
    fun infoChannelFollowsTheActivityAcrossAConfigChange() {
        val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The plugin is driven directly here, with no engine, through its activity attach and
        // detach callbacks.
        val plugin = InfoChannelPlugin().apply { onAttachedToActivity { old } }
        // Each call builds a fresh Reply, so answers from before and after the reattach never mix.
        val flavor = { Reply().also { plugin.onMethodCall(MethodCall("getFlavorName", null), it) } }
        // while the activity is recreated no activity is attached; then the new one answers
        plugin.onDetachedFromActivityForConfigChanges()
        // With no activity attached, getFlavorName reports notImplemented instead of a name.
        assertTrue(flavor().notImplemented)
        // The new activity is a separate build, so the second answer shows the plugin reads from
        // whichever activity is attached now.
        plugin.onReattachedToActivityForConfigChanges { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        assertEquals("google", flavor().value)
    }

    @Test
    fun loadAssetOfAMissingAssetAnswersAnError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, "com.bribevel.sketches/infos")
        var code: String? = null
        // loadAsset answers later, so the reply is captured in code and polled below; a success or
        // notImplemented reply fails the test.
        dart.invokeMethod("loadAsset", "no/such/asset.png", object : MethodChannel.Result {
            override fun success(result: Any?) = throw AssertionError()
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode }
            override fun notImplemented() = throw AssertionError()
        })
        // Polls for up to five seconds, sleeping 2 ms and draining the main looper each round
        // because the error reply is delivered there; the expected error code is the method name.
        val deadline = System.currentTimeMillis() + 5000
        while (code == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("loadAsset", code)
    }
}
