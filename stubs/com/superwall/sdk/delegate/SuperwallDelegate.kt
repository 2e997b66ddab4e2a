// Stand-in for the Superwall SDK's delegate (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.delegate

import com.superwall.sdk.analytics.superwall.SuperwallEventInfo

interface SuperwallDelegate {
    fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {}
}
