/*
 * Pairs a status with an optional error message and a timestamp string, converting them to and
 * from a three-element list in that order.
 */
package pigeon.flows

data class LibStatusInfo(
    val status: LibStatus,
    val errorMessage: String? = null,
    val timestamp: String,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): LibStatusInfo {
            // The entry must already be a LibStatus instance.
            val status = pigeonVar_list[0] as LibStatus
            // errorMessage may be null, but timestamp at index 2 may not, so a null there makes
            // its cast throw.
            val errorMessage = pigeonVar_list[1] as String?
            val timestamp = pigeonVar_list[2] as String
            return LibStatusInfo(status, errorMessage, timestamp)
        }
    }
    /**
     * status is stored as the object itself, which matches the instance that fromList expects to
     * read back.
     */
    fun toList(): List<Any?> {
        return listOf(
            status,
            errorMessage,
            timestamp,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (other !is LibStatusInfo) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
