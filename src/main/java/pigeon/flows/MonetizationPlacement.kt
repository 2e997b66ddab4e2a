/*
 * Names a placement with an optional map of dynamic parameters and converts it to and from a
 * two-element list, with name first.
 */
package pigeon.flows

data class MonetizationPlacement(
    val name: String,
    val dynamicParams: Map<Any?, Any?>? = null,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): MonetizationPlacement {
            val name = pigeonVar_list[0] as String
            // A missing map arrives as null and is kept as null. Only the Map type itself is
            // checked, not its entries.
            val dynamicParams = pigeonVar_list[1] as Map<Any?, Any?>?
            return MonetizationPlacement(name, dynamicParams)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            name,
            dynamicParams,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (other !is MonetizationPlacement) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
