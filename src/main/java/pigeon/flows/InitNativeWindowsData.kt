/*
 * Carries eleven settings, the last two optional, and converts them to and from a positional list
 * whose order fromList and toList share. A new field must sit at the same index in both methods.
 */
package pigeon.flows

data class InitNativeWindowsData(
    val appStoreId: String,
    val appName: String,
    val yearlySubId: String,
    val yearlySubTrialId: String,
    val monthlySubId: String,
    val monthlySubTrialId: String,
    val ga4Id: String,
    val ga4Secret: String,
    val backendUrl: String,
    val forcedUserId: String? = null,
    val uetTagId: String? = null,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): InitNativeWindowsData {
            val appStoreId = pigeonVar_list[0] as String
            val appName = pigeonVar_list[1] as String
            val yearlySubId = pigeonVar_list[2] as String
            val yearlySubTrialId = pigeonVar_list[3] as String
            val monthlySubId = pigeonVar_list[4] as String
            val monthlySubTrialId = pigeonVar_list[5] as String
            val ga4Id = pigeonVar_list[6] as String
            val ga4Secret = pigeonVar_list[7] as String
            val backendUrl = pigeonVar_list[8] as String
            // The two trailing fields accept null through String? casts, but the list must still
            // have eleven entries, because index 10 is read even when it holds null.
            val forcedUserId = pigeonVar_list[9] as String?
            val uetTagId = pigeonVar_list[10] as String?
            return InitNativeWindowsData(appStoreId, appName, yearlySubId, yearlySubTrialId, monthlySubId, monthlySubTrialId, ga4Id, ga4Secret, backendUrl, forcedUserId, uetTagId)
        }
    }
    /**
     * A null optional field is kept as a null element, so the list always has eleven entries and
     * positions never shift.
     */
    fun toList(): List<Any?> {
        return listOf(
            appStoreId,
            appName,
            yearlySubId,
            yearlySubTrialId,
            monthlySubId,
            monthlySubTrialId,
            ga4Id,
            ga4Secret,
            backendUrl,
            forcedUserId,
            uetTagId,
        )
    }
    /**
     * Checks the type first, then takes the identity shortcut, then compares both toList results
     * element by element via PigeonUtils.deepEquals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InitNativeWindowsData) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
