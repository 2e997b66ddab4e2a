package pigeon.flows

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Receives calls from Flutter to native code, one channel per method named after it, plus an optional
 * suffix. A reply is [result] on success, or [code, message, details] on error.
 */
interface FlutterToNativeApi {
  fun initNative(data: InitNativeData)
  fun log(data: LogData)
  fun sendAnalytics(message: AnalyticsMessage)
  fun readRemoteTest(test: RemoteTest): RemoteTestResult
  fun checkPlacement(placement: MonetizationPlacement, callback: (Result<MonetizationPlacementCheckResponse>) -> Unit)
  fun showPaywall(placement: MonetizationPlacement, callback: (Result<PurchaseResponse>) -> Unit)
  fun restorePurchase(callback: (Result<RestorePurchaseResult>) -> Unit)
  fun submitSupportRequest(request: SupportRequest, callback: (Result<SupportSubmitResult>) -> Unit)

  companion object {
    /** The codec used by FlutterToNativeApi. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonCodec()
    }
    /** Sets up an instance of `FlutterToNativeApi` to handle messages through the `binaryMessenger`; a null api removes the handlers. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: FlutterToNativeApi?, messageChannelSuffix: String = "") {
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      /** One method's channel: its handler gets the api and the call's argument (none when takesArg is false) and answers through reply. */
      fun handle(method: String, takesArg: Boolean, handler: (FlutterToNativeApi, Any?, (List<Any?>) -> Unit) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.$method$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            handler(api, if (takesArg) (message as List<Any?>)[0] else null) { reply.reply(it) }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      /** A method answered at once: [result], or the error. */
      fun sync(method: String, takesArg: Boolean, call: (FlutterToNativeApi, Any?) -> Any?) = handle(method, takesArg) { api, arg, reply ->
        val wrapped: List<Any?> = try {
          listOf(call(api, arg))
        } catch (exception: Throwable) {
          PigeonUtils.wrapError(exception)
        }
        reply(wrapped)
      }
      /** A method answered through its callback: [result], or the error. */
      fun <T> async(method: String, takesArg: Boolean = true, call: (FlutterToNativeApi, Any?, (Result<T>) -> Unit) -> Unit) = handle(method, takesArg) { api, arg, reply ->
        call(api, arg) { result: Result<T> ->
          val error = result.exceptionOrNull()
          if (error != null) {
            reply(PigeonUtils.wrapError(error))
          } else {
            reply(PigeonUtils.wrapResult(result.getOrNull()))
          }
        }
      }
      sync("initNative", true) { api, arg -> api.initNative(arg as InitNativeData); null }
      sync("log", true) { api, arg -> api.log(arg as LogData); null }
      sync("sendAnalytics", true) { api, arg -> api.sendAnalytics(arg as AnalyticsMessage); null }
      sync("readRemoteTest", true) { api, arg -> api.readRemoteTest(arg as RemoteTest) }
      async<MonetizationPlacementCheckResponse>("checkPlacement") { api, arg, callback -> api.checkPlacement(arg as MonetizationPlacement, callback) }
      async<PurchaseResponse>("showPaywall") { api, arg, callback -> api.showPaywall(arg as MonetizationPlacement, callback) }
      async<RestorePurchaseResult>("restorePurchase", false) { api, _, callback -> api.restorePurchase(callback) }
      async<SupportSubmitResult>("submitSupportRequest") { api, arg, callback -> api.submitSupportRequest(arg as SupportRequest, callback) }
    }
  }
}
