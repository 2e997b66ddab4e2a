// Stand-in for the Superwall SDK's identify call (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.identity

import com.superwall.sdk.Superwall

fun Superwall.identify(userId: String) {
    this.userId = userId
}
