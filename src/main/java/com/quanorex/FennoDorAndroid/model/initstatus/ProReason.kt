/*
 * Why a user is pro, identified by a code string and, for store purchases, the product ids.
 */
package com.quanorex.FennoDorAndroid.model.initstatus

sealed class ProReason private constructor(val code: String, val productIds: List<String> = emptyList()) {
    class None : ProReason("none")
    class OfflineCheck : ProReason("offline_pref")
    class Store(val productsList: List<String>) : ProReason("store", productsList)

    /**
     * Equality uses only the code and product ids, so two separate None instances compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ProReason && other.code == this.code && other.productIds == this.productIds
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + productIds.hashCode()
        return result
    }
}
