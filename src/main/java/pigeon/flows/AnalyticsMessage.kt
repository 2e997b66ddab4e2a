/*
 * Holds one analytics event (name, optional property map, time) and converts it to and from a
 * positional list. fromList reads exactly the indices that toList writes, so reordering either one
 * breaks the round trip.
 */
package pigeon.flows

data class AnalyticsMessage(
    val eventName: String,
    val properties: Map<Any?, Any?>?,
    val time: Long,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): AnalyticsMessage {
            val eventName = pigeonVar_list[0] as String
            // The cast only checks that the entry is a Map or null, because generic types are
            // erased, so key and value types are not verified here.
            val properties = pigeonVar_list[1] as Map<Any?, Any?>?
            val time = pigeonVar_list[2] as Long
            return AnalyticsMessage(eventName, properties, time)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            eventName,
            properties,
            time,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (other !is AnalyticsMessage) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
