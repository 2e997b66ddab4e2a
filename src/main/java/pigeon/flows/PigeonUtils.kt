package pigeon.flows

import android.util.Log

object PigeonUtils {

  fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
  }

  /** A reply that succeeded is the one-element list [result]. */
  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  /** A reply that failed is [code, message, details]; a FlutterError keeps its own, any other error names its class. */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      listOf(exception.javaClass.simpleName, exception.toString(), Log.getStackTraceString(exception))
    }
  }

  /** Compares byte arrays by content and lists and maps entry by entry, nested to any depth. */
  @Suppress("UNCHECKED_CAST")
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) {
      return a.contentEquals(b)
    }
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      val other = b as Map<Any?, Any?>
      return a.size == b.size && a.all { other.containsKey(it.key) && deepEquals(it.value, other[it.key]) }
    }
    return a == b
  }
}
