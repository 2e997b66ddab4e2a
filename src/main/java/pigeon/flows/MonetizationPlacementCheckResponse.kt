/*
 * Holds a blocked flag and a reason string and round-trips both through a two-element list, with
 * blocked at index 0 and reason at index 1.
 */
package pigeon.flows

data class MonetizationPlacementCheckResponse(
    val blocked: Boolean,
    val reason: String,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): MonetizationPlacementCheckResponse {
            // Both entries are required: a null or non-Boolean at index 0, or a null reason at
            // index 1, makes the cast throw.
            val blocked = pigeonVar_list[0] as Boolean
            val reason = pigeonVar_list[1] as String
            return MonetizationPlacementCheckResponse(blocked, reason)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            blocked,
            reason,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (other !is MonetizationPlacementCheckResponse) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
