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
  fun restorePurchase(): RestorePurchaseResult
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
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.initNative$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val dataArg = args[0] as InitNativeData
            val wrapped: List<Any?> = try {
              api.initNative(dataArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.log$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val dataArg = args[0] as LogData
            val wrapped: List<Any?> = try {
              api.log(dataArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.sendAnalytics$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val messageArg = args[0] as AnalyticsMessage
            val wrapped: List<Any?> = try {
              api.sendAnalytics(messageArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.readRemoteTest$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val testArg = args[0] as RemoteTest
            val wrapped: List<Any?> = try {
              listOf(api.readRemoteTest(testArg))
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.checkPlacement$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val placementArg = args[0] as MonetizationPlacement
            api.checkPlacement(placementArg) { result: Result<MonetizationPlacementCheckResponse> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonUtils.wrapError(error))
              } else {
                reply.reply(PigeonUtils.wrapResult(result.getOrNull()))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.showPaywall$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val placementArg = args[0] as MonetizationPlacement
            api.showPaywall(placementArg) { result: Result<PurchaseResponse> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonUtils.wrapError(error))
              } else {
                reply.reply(PigeonUtils.wrapResult(result.getOrNull()))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.restorePurchase$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.restorePurchase())
            } catch (exception: Throwable) {
              PigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.submitSupportRequest$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as SupportRequest
            api.submitSupportRequest(requestArg) { result: Result<SupportSubmitResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonUtils.wrapError(error))
              } else {
                reply.reply(PigeonUtils.wrapResult(result.getOrNull()))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
