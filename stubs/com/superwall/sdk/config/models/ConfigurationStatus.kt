// Stand-in for the Superwall SDK's configuration states (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.config.models

sealed class ConfigurationStatus {
    object Pending : ConfigurationStatus()
    object Configured : ConfigurationStatus()
    object Failed : ConfigurationStatus()
}
