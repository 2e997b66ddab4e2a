/*
 * Holds a success flag and an optional map, and converts it to and from a two-element list in
 * field order. Equality and hashing are computed on that list.
 */
package pigeon.flows

data class PaywallCustomCallbackResult (
  val success: Boolean,
  val data: Map<Any, Any?>? = null
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): PaywallCustomCallbackResult {
      val success = pigeonVar_list[0] as Boolean
      // A null element stays a null map, but a non-map value fails the cast.
      val data = pigeonVar_list[1] as Map<Any, Any?>?
      return PaywallCustomCallbackResult(success, data)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      success,
      data,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PaywallCustomCallbackResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
