/*
 * Waits one second, then ends the whole process with status 0.
 */
package com.quanorex.FennoDorAndroid.splash

import kotlinx.coroutines.delay
import kotlin.system.exitProcess

internal suspend fun exitAfterDelay() {
        delay(1000)
        exitProcess(status = 0)
    }
