/*
 * Carries a name and a default string, serialised as the list [name, defaultValue], which fromList
 * reads back by position.
 */
package pigeon.flows

data class RemoteTest (
  val name: String,
  val defaultValue: String
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): RemoteTest {
      val name = pigeonVar_list[0] as String
      val defaultValue = pigeonVar_list[1] as String
      // Example: RemoteTest("x", "y").toList() gives ["x", "y"], and fromList of that list equals
      // the original. A list shorter than two elements throws.
      return RemoteTest(name, defaultValue)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      name,
      defaultValue,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is RemoteTest) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
