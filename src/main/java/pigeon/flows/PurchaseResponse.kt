/*
 * Pairs a PurchaseResult with optional error text and moves it to and from the positional list
 * [result, errorMessage], on which equality and hashing are based.
 */
package pigeon.flows

data class PurchaseResponse (
  val result: PurchaseResult,
  val errorMessage: String? = null
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): PurchaseResponse {
      // Element 0 must already be a PurchaseResult, because fromList converts nothing and any
      // other type throws ClassCastException.
      val result = pigeonVar_list[0] as PurchaseResult
      val errorMessage = pigeonVar_list[1] as String?
      return PurchaseResponse(result, errorMessage)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      result,
      errorMessage,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PurchaseResponse) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
