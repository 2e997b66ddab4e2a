/*
 * Bundles eight startup settings and maps them to and from a list in fixed order, with
 * firebaseDocId at index 0 and oldUser at index 7. Equality compares the list forms through
 * PigeonUtils.deepEquals, and hashing uses the list's hash.
 */
package pigeon.flows

data class InitNativeData(
    val firebaseDocId: String,
    val nativeProductId: String,
    val monetizationKey: String,
    val appVersion: String,
    val privacyUrl: String,
    val termsUrl: String,
    val supportEmail: String,
    val oldUser: Boolean,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(pigeonVar_list: List<Any?>): InitNativeData {
            // Every entry is required: a null or mismatched value at any index from 0 to 7 makes
            // its cast throw, and a list shorter than eight throws on access.
            val firebaseDocId = pigeonVar_list[0] as String
            val nativeProductId = pigeonVar_list[1] as String
            val monetizationKey = pigeonVar_list[2] as String
            val appVersion = pigeonVar_list[3] as String
            val privacyUrl = pigeonVar_list[4] as String
            val termsUrl = pigeonVar_list[5] as String
            val supportEmail = pigeonVar_list[6] as String
            val oldUser = pigeonVar_list[7] as Boolean
            return InitNativeData(firebaseDocId, nativeProductId, monetizationKey, appVersion, privacyUrl, termsUrl, supportEmail, oldUser)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            firebaseDocId,
            nativeProductId,
            monetizationKey,
            appVersion,
            privacyUrl,
            termsUrl,
            supportEmail,
            oldUser,
        )
    }
    /**
     * A null other fails the type check and returns false before any list is built.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InitNativeData) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()
}
