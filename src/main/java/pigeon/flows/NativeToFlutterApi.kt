/*
 * Pushes four events from Android to Dart over Flutter message channels and reports each outcome
 * through a Result callback. Every send method builds a channel name from a fixed prefix, the
 * event name and the optional suffix. It then opens a BasicMessageChannel on the shared messenger
 * with the lazily built codec and posts a one-element argument list or null. All four handle the
 * reply the same way.
 */
package pigeon.flows

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

class NativeToFlutterApi(
    val binaryMessenger: BinaryMessenger,
    val messageChannelSuffix: String = ""
) {
  companion object {
    /** The codec used by NativeToFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonCodec()
    }
  }
  fun sendLibStatusChanged(statusArg: LibStatusInfo, callback: (Result<Unit>) -> Unit) {
    // With suffix "beta" this yields ".beta", so the name ends in "onLibStatusChanged.beta". An
    // empty suffix appends nothing, so no trailing dot appears.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.sm_flows_flutter.NativeToFlutterApi.onLibStatusChanged$separatedMessageChannelSuffix"
    // A new channel object is built on each call, and nothing is kept between sends.
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(statusArg)) {
      // A list with more than one element carries an error code, message and details, which become
      // a FlutterError. A list of one element or fewer means the Dart side succeeded.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)));
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // Any reply that is not a list, such as null, is reported as a connection error naming
        // this channel.
        callback(Result.failure(PigeonUtils.createConnectionError(channelName)))
      } 
    }
  }
  fun sendPaywallDecline(callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.sm_flows_flutter.NativeToFlutterApi.onPaywallDecline$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(null) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)));
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.createConnectionError(channelName)))
      } 
    }
  }
  fun sendPaywallProAction(callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.sm_flows_flutter.NativeToFlutterApi.onPaywallProAction$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(null) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)));
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.createConnectionError(channelName)))
      } 
    }
  }
  fun sendUserSubChanged(infoArg: UserSubInfo, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.sm_flows_flutter.NativeToFlutterApi.onUserSubChanged$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(infoArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)));
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonUtils.createConnectionError(channelName)))
      } 
    }
  }
}
