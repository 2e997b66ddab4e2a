/*
 * Holds purchase and subscription flags; active() yields a status where only subActive is true,
 * and subIsActive reads that flag alone.
 */
package com.quanorex.FennoDorAndroid.monetization.model

data class ProStatus(
    val refreshPurchasedPro: Boolean = false,
    val proPurchased: Boolean = false,
    val subActive: Boolean = false,
) {

    companion object {
        fun active(): ProStatus = ProStatus(
            refreshPurchasedPro = false,
            proPurchased = false,
            subActive = true,
        )
    }

    fun subIsActive(): Boolean{
        return subActive
    }
}
