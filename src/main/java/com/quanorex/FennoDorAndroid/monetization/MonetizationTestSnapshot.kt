package com.quanorex.FennoDorAndroid.monetization

/**
 * Immutable runtime view of one monetization test at the moment it is read.
 */
data class MonetizationTestSnapshot(
    val name: String,
    val source: String,
    val declaredRemote: Boolean,
    val registeredByHost: Boolean,
    val assignedValue: String?,
    val persistedValue: String?,
    val defaultValue: String,
    val remoteDefaultType: String?,
    val useDefault: Boolean,
    val variants: List<ActiveTypeModel>
) {
    /** Remote, with no variants and no remote default type — there is nothing to assign. */
    val isUnassignable: Boolean
        get() = declaredRemote && variants.isEmpty() && (remoteDefaultType.isNullOrEmpty())

    /** Remote but not registered by the host and no value assigned — the value cannot be read back. */
    val isUnreadable: Boolean
        get() = declaredRemote && !registeredByHost && assignedValue == null

    /** Weights are off when the first variant's weight is the -1 sentinel. */
    val isUnweighted: Boolean get() = variants.firstOrNull()?.prob == -1

    /**
     * Variants with a null weight add 0. In unweighted mode each -1 sentinel is added too, so the
     * total can be negative. For example, 50, 30 and null give 80, while three -1 weights give -3.
     */
    fun weightsTotal(): Int = variants.sumOf { it.prob ?: 0 }
}
