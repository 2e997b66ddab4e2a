/*
 * Extends Flutter's standard message codec so the pigeon.flows enums and data classes can cross a
 * channel. Writing puts a type byte from 129 to 149 before the payload: an enum's raw Int, or a
 * data class's toList(). Reading switches on that byte, decodes the next value with the same codec
 * and rebuilds the object with ofRaw or fromList. Any other value or byte falls through to
 * StandardMessageCodec, so the two tables must give each type the same byte.
 */
package pigeon.flows

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The standard codec plus one type byte (from 129) for each enum, sent as its raw index, and for each
 * data class, sent as its toList() and read back with fromList().
 */
open class PigeonCodec : StandardMessageCodec() {
  /**
   * readValue runs this codec again on the bytes after the type byte, so a data class's list
   * decodes recursively, and nested custom types inside it are rebuilt too.
   */
  @Suppress("UNCHECKED_CAST")
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // An enum arrives as a Number. A null payload gives null, and so does a raw index that no
      // constant has, through ofRaw; for example, LibStatus raw 7 reads as null.
      129.toByte() -> (readValue(buffer) as Number?)?.let { LibStatus.ofRaw(it.toInt()) }
      130.toByte() -> (readValue(buffer) as Number?)?.let { LogType.ofRaw(it.toInt()) }
      131.toByte() -> (readValue(buffer) as Number?)?.let { PurchaseResult.ofRaw(it.toInt()) }
      132.toByte() -> (readValue(buffer) as Number?)?.let { SubDuration.ofRaw(it.toInt()) }
      // From here on the payload must be a list. The as? cast turns any other value into null
      // instead of throwing, unlike the Number cast used for the enums.
      133.toByte() -> (readValue(buffer) as? List<Any?>)?.let { InitNativeData.fromList(it) }
      134.toByte() -> (readValue(buffer) as? List<Any?>)?.let { InitNativeWindowsData.fromList(it) }
      135.toByte() -> (readValue(buffer) as? List<Any?>)?.let { LibStatusInfo.fromList(it) }
      136.toByte() -> (readValue(buffer) as? List<Any?>)?.let { UserSubInfo.fromList(it) }
      137.toByte() -> (readValue(buffer) as? List<Any?>)?.let { LogData.fromList(it) }
      138.toByte() -> (readValue(buffer) as? List<Any?>)?.let { AnalyticsMessage.fromList(it) }
      139.toByte() -> (readValue(buffer) as? List<Any?>)?.let { MonetizationPlacement.fromList(it) }
      140.toByte() -> (readValue(buffer) as? List<Any?>)?.let { MonetizationPlacementCheckResponse.fromList(it) }
      141.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PurchaseResponse.fromList(it) }
      142.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PaywallCustomCallbackResult.fromList(it) }
      143.toByte() -> (readValue(buffer) as? List<Any?>)?.let { RestorePurchaseResult.fromList(it) }
      144.toByte() -> (readValue(buffer) as? List<Any?>)?.let { RemoteTest.fromList(it) }
      145.toByte() -> (readValue(buffer) as? List<Any?>)?.let { RemoteTestResult.fromList(it) }
      146.toByte() -> (readValue(buffer) as? List<Any?>)?.let { StoreProduct.fromList(it) }
      147.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SupportAttachment.fromList(it) }
      148.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SupportRequest.fromList(it) }
      149.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SupportSubmitResult.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Custom types are checked before the standard ones. Each branch writes its byte and then calls
   * writeValue again, so elements of toList() that are themselves custom types get their own type
   * byte, and readValueOfType can restore them.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is LibStatus -> { stream.write(129); writeValue(stream, value.raw) }
      is LogType -> { stream.write(130); writeValue(stream, value.raw) }
      is PurchaseResult -> { stream.write(131); writeValue(stream, value.raw) }
      is SubDuration -> { stream.write(132); writeValue(stream, value.raw) }
      is InitNativeData -> { stream.write(133); writeValue(stream, value.toList()) }
      is InitNativeWindowsData -> { stream.write(134); writeValue(stream, value.toList()) }
      is LibStatusInfo -> { stream.write(135); writeValue(stream, value.toList()) }
      is UserSubInfo -> { stream.write(136); writeValue(stream, value.toList()) }
      is LogData -> { stream.write(137); writeValue(stream, value.toList()) }
      is AnalyticsMessage -> { stream.write(138); writeValue(stream, value.toList()) }
      is MonetizationPlacement -> { stream.write(139); writeValue(stream, value.toList()) }
      is MonetizationPlacementCheckResponse -> { stream.write(140); writeValue(stream, value.toList()) }
      is PurchaseResponse -> { stream.write(141); writeValue(stream, value.toList()) }
      is PaywallCustomCallbackResult -> { stream.write(142); writeValue(stream, value.toList()) }
      is RestorePurchaseResult -> { stream.write(143); writeValue(stream, value.toList()) }
      is RemoteTest -> { stream.write(144); writeValue(stream, value.toList()) }
      is RemoteTestResult -> { stream.write(145); writeValue(stream, value.toList()) }
      is StoreProduct -> { stream.write(146); writeValue(stream, value.toList()) }
      is SupportAttachment -> { stream.write(147); writeValue(stream, value.toList()) }
      is SupportRequest -> { stream.write(148); writeValue(stream, value.toList()) }
      is SupportSubmitResult -> { stream.write(149); writeValue(stream, value.toList()) }
      else -> super.writeValue(stream, value)
    }
  }
}
