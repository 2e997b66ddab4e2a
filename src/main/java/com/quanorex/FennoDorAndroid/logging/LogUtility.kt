/*
 * Sends debug, error and warning messages to the Android log, tagged with the caller's class name
 * and a level marker.
 */
package com.quanorex.FennoDorAndroid.logging

import android.util.Log

object LogUtility {
    fun log(caller: Any, text: Any?) {
        Log.d(caller.javaClass.name,"📢--- $text")
    }

    fun error(caller: Any, text:Any?) {
        Log.e(caller.javaClass.name,"❗--- $text")
    }

    fun warning(caller: Any, text: Any?) {
        Log.w(caller.javaClass.name,"⚠️--- $text")
    }
}
