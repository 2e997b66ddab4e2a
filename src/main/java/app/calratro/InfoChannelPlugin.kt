/*
 * Answers Dart requests on one method channel with device facts taken from the current activity:
 * total memory, screen size and density, a fixed flavor name, and raw bytes from app assets or
 * content URIs. The channel is set up once when the engine attaches. The activity reference is set
 * and cleared as the activity attaches, detaches and comes back across configuration changes, and
 * every call needs that activity to be present.
 */
package app.calratro

import android.app.Activity
import android.app.ActivityManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.util.DisplayMetrics
import androidx.annotation.NonNull
import com.bribevel.sketches.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InfoChannelPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware
{

    private var activity: MainActivity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A host activity other than MainActivity makes this cast throw.
        this.activity = binding.activity as MainActivity
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.bribevel.sketches/infos")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // Calls that arrive between this and the reattach get notImplemented, because the activity is
    // cleared here.
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        // With no activity the call is answered notImplemented and the let block below is skipped,
        // so the call still gets exactly one reply.
        if (this.activity == null) {
            result.notImplemented()
        }

        this.activity?.let {
            when(call.method) {
                "getDeviceMemory" -> {
                    val mi = ActivityManager.MemoryInfo()
                    val activityManager = it.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
                    activityManager.getMemoryInfo(mi)
                    // totalMem is the device's total memory in bytes, sent to Dart as a Long.
                    result.success(mi.totalMem)
                }
                "deviceData" -> {
                    val wm = it.windowManager
                    val defaultDisplay = wm.defaultDisplay
                    val dm = DisplayMetrics()
                    defaultDisplay.getRealMetrics(dm)
                    val orientation =
                        it.resources.configuration.orientation
                    val screenSize = Point()
                    defaultDisplay.getSize(screenSize)
                    var width = dm.widthPixels
                    var height = dm.heightPixels

                    // In portrait the two sides are swapped. For example, a reading of 1080 by
                    // 2400 comes back as width 2400 and height 1080, so the longer side usually
                    // arrives as width.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // swap
                        val tmp = height
                        height = width
                        width = tmp
                    }
                    result.success(mapOf("width" to width, "height" to height, "pixelDensity" to dm.density))
                }
                "getFlavorName" -> {
                    result.success(
                        "google"
                    )
                }
                "loadAsset" -> {
                    // The argument is the asset path as a bare string; a null argument throws
                    // before any reading starts.
                    val key = call.arguments<String>()!!
                    // The blocking asset read runs on the IO dispatcher, away from the thread
                    // handling the call, and runCatching turns any exception into a failure value
                    // instead of ending the coroutine.
                    CoroutineScope(Dispatchers.IO).launch {
                        val b = runCatching { it.assets.open(key).use { inp -> inp.readBytes() } }
                        // The result, or the error of a missing or unreadable asset, is delivered
                        // back on the main thread, where MethodChannel replies must be sent.
                        withContext(Dispatchers.Main) {
                            b.onSuccess { bytes -> result.success(bytes) }
                                .onFailure { e -> result.error("loadAsset", e.message, null) }
                        }
                    }

                }
                "readBytes" -> {
                    val res = it.contentResolver
                    // Unlike loadAsset, this call takes a map with a uri key and reads
                    // synchronously on the calling thread.
                    val uri = call.argument<String>("uri")!!
                    val inp: InputStream? = res.openInputStream(Uri.parse(uri));
                    // If the resolver returns no stream, Dart gets a null reply instead of an
                    // error; use closes the stream after reading.
                    result.success(inp?.use { s -> s.readBytes() })
                }
                else -> result.notImplemented()
            }
        }

    }
}
