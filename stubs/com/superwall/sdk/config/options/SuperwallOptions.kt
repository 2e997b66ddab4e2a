// Stand-in for the Superwall SDK's options (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.config.options

import com.superwall.sdk.logger.LogLevel

class SuperwallOptions {
    val logging = Logging()

    class Logging {
        var level: LogLevel = LogLevel.warn
    }
}
