/*
 * Records whether a restore happened and an optional reason, encoded as [restored,
 * restoredReason], with equality and hashing taken from that list.
 */
package pigeon.flows

data class RestorePurchaseResult (
  val restored: Boolean,
  val restoredReason: String? = null
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): RestorePurchaseResult {
      // Element 0 must be a Boolean, and a null there throws because restored is non-nullable.
      val restored = pigeonVar_list[0] as Boolean
      val restoredReason = pigeonVar_list[1] as String?
      return RestorePurchaseResult(restored, restoredReason)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      restored,
      restoredReason,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is RestorePurchaseResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
