/*
 * Reports whether a support submission succeeded, with optional error text, as the list [success,
 * errorMessage], which drives equality and hashing.
 */
package pigeon.flows

data class SupportSubmitResult (
  val success: Boolean,
  val errorMessage: String? = null
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): SupportSubmitResult {
      val success = pigeonVar_list[0] as Boolean
      // A null at index 1 gives a null errorMessage, while a null at index 0 throws.
      val errorMessage = pigeonVar_list[1] as String?
      return SupportSubmitResult(success, errorMessage)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      success,
      errorMessage,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SupportSubmitResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
