/*
 * Startup step states, each carrying a fixed message; NetworkError is an Error whose message is
 * network_error.
 */
package com.quanorex.FennoDorAndroid.model.initstatus

sealed class BaseStatus private constructor(val message: String) {
    class Loading : BaseStatus("loading")
    class Done : BaseStatus("Done")
    open class Error(hadError: String) : BaseStatus(hadError)
    class NetworkError : Error("network_error")
}
