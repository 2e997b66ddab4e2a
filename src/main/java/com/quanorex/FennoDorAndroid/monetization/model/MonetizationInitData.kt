/*
 * Bundles the Application and the callbacks handed to monetization setup. onDone defaults to a
 * no-op so callers may omit it, while the other callbacks and the status getter stay nullable.
 */
package com.quanorex.FennoDorAndroid.monetization.model

import android.app.Application
import com.quanorex.FennoDorAndroid.model.UserProStatus

class MonetizationInitData(
    val application: Application,
    val superwallChecksOffline: Boolean = true,
    val onDone: ((isPremiumUser: Boolean) -> Unit) = {},
    val onSubscriptionUpdate: ((status: UserProStatus) -> Unit)? = null,
    val onOwnershipDetected: ((productIdentifiers: List<String>) -> Unit)? = null,
    val onRestoreDetected: (() -> Unit)? = null,

    /**
     * Returns whether the user currently has premium access, or null if unknown.
     */
    val getUserProStatus: (() -> Boolean?)? = null
)
