// Stand-in for the Superwall SDK's log levels (see com/superwall/sdk/Superwall.kt).
package com.superwall.sdk.logger

enum class LogLevel { debug, warn }
