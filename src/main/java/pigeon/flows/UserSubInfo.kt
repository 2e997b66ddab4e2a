/*
 * Describes a user's subscription state with purchased ids, an optional reason and a timestamp
 * string, encoded as [purchasedId, proReason, timestamp]. NativeToFlutterApi.sendUserSubChanged
 * sends it to Dart.
 */
package pigeon.flows

data class UserSubInfo (
  val purchasedId: List<String>,
  val proReason: String? = null,
  val timestamp: String
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): UserSubInfo {
      // The cast to List<String> does not check the items, and an empty list is accepted as no
      // purchased ids.
      val purchasedId = pigeonVar_list[0] as List<String>
      val proReason = pigeonVar_list[1] as String?
      val timestamp = pigeonVar_list[2] as String
      return UserSubInfo(purchasedId, proReason, timestamp)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      purchasedId,
      proReason,
      timestamp,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is UserSubInfo) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
