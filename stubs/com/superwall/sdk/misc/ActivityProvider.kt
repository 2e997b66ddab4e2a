// Stand-in for the Superwall SDK's activity provider (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.misc

import android.app.Activity

interface ActivityProvider {
    fun getCurrentActivity(): Activity?
}
