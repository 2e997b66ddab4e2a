@file:JvmName("MonetizationEventWrapperKt")

package com.quanorex.FennoDorAndroid.monetization.model

import com.superwall.sdk.store.abstractions.product.StoreProductType

/**
 * For example, "prod:plan" gives "plan", "prod" gives productIdentifier, and "a:b:c" gives "b:c".
 */
internal fun StoreProductType.offerOrBasePlanId(): String =
    this.let {
        // part of the full identifier after ':', or the product identifier when there is no ':'
        it.fullIdentifier.substringAfter(':', it.productIdentifier)
    }
