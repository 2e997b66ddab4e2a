/*
 * Describes a purchasable product and maps it to and from a six-element list in declaration order.
 * The product has an id, an optional platform id, a price, a currency, a duration and a trial
 * length.
 */
package pigeon.flows

data class StoreProduct (
  val id: String,
  val nativeMonetizationPlatformId: String? = null,
  val price: Double,
  val currency: String,
  val duration: SubDuration,
  val trialDays: Long
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): StoreProduct {
      val id = pigeonVar_list[0] as String
      // Only this element may be null, since every other element is cast to a non-null type.
      val nativeMonetizationPlatformId = pigeonVar_list[1] as String?
      val price = pigeonVar_list[2] as Double
      val currency = pigeonVar_list[3] as String
      val duration = pigeonVar_list[4] as SubDuration
      // The cast does not widen numbers, so element 5 must be a boxed Long and element 4 must
      // already be a SubDuration.
      val trialDays = pigeonVar_list[5] as Long
      return StoreProduct(id, nativeMonetizationPlatformId, price, currency, duration, trialDays)
    }
  }
  /**
   * The order here must match the indices that fromList reads, because nothing in the list names
   * the fields.
   */
  fun toList(): List<Any?> {
    return listOf(
      id,
      nativeMonetizationPlatformId,
      price,
      currency,
      duration,
      trialDays,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is StoreProduct) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  override fun hashCode(): Int = toList().hashCode()
}
