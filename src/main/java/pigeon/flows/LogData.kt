/*
 * Describes one log entry (caller, message and type) and round-trips it through a three-element
 * list whose indices fromList and toList share.
 */
package pigeon.flows

data class LogData(
    val caller: String,
    val message: String,
    val type: LogType,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): LogData {
            // All three entries are required, so a null or wrong-typed value at any index makes
            // its cast throw.
            val caller = pigeonVar_list[0] as String
            val message = pigeonVar_list[1] as String
            val type = pigeonVar_list[2] as LogType
            return LogData(caller, message, type)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            caller,
            message,
            type,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (other !is LogData) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    /**
     * The hash comes from the same three-element list that equals compares.
     */
    override fun hashCode(): Int = toList().hashCode()
}
