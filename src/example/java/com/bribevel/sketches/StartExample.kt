package com.bribevel.sketches

import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The program's start: MainActivity launched under Robolectric as Android would, then the Dart side's part,
// played on the stand-in messenger, calls the info channel and prints each reply. Run: mvn -q -Pexample test
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val infos = MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, "com.bribevel.sketches/infos")
        val file = File(activity.filesDir, "hello.txt").apply { writeText("Hello from Dart") }
        val calls = listOf(
            "getDeviceMemory" to null,
            "deviceData" to null,
            "getFlavorName" to null,
            "readBytes" to mapOf("uri" to "file://${file.absolutePath}"),
        )
        for ((method, arguments) in calls) {
            infos.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) =
                    println("$method -> " + if (result is ByteArray) "bytes: " + String(result) else result)
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }
}
