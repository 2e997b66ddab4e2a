// Stand-in for the Superwall SDK's store product and transaction types (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.store.abstractions.product

import java.math.BigDecimal

class StoreProductType(
    val fullIdentifier: String,
    val productIdentifier: String,
    val price: BigDecimal,
    val currencyCode: String?,
    val hasFreeTrial: Boolean,
)

class StoreTransactionType(val originalTransactionIdentifier: String?, val purchaseToken: String?)

class TransactionError(message: String) : Throwable(message)
