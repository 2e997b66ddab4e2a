/*
 * Carries a name and its resolved string value, serialised as [name, value]. Both fields are
 * non-null, so a null element fails the cast in fromList.
 */
package pigeon.flows

data class RemoteTestResult (
  val name: String,
  val value: String
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): RemoteTestResult {
      val name = pigeonVar_list[0] as String
      val value = pigeonVar_list[1] as String
      return RemoteTestResult(name, value)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      name,
      value,
    )
  }
  /**
   * Checks the type before identity, then passes both lists to PigeonUtils.deepEquals.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is RemoteTestResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
