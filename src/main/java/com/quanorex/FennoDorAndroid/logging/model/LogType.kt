/*
 * Enumerates three log levels: message, error and warning.
 */
package com.quanorex.FennoDorAndroid.logging.model

enum class LogType {
    MESSAGE, ERROR, WARNING
}
