/*
 * Tells whether an active Wi-Fi or cellular network exists, either once or by polling in a
 * coroutine; the object holds no state.
 */
package com.quanorex.FennoDorAndroid.monetization.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object ConnectionManager {

    /**
     * The defaults give nine checks: eight spaced 200 ms apart, then one more after the last
     * delay. Attempts of zero or less leave only the final check.
     */
    suspend fun awaitInternet(context: Context, attempts: Int = 8, delayMs: Long = 200L): Boolean {
        repeat(attempts) {
            if (checkForInternet(context)) {
                return true
            }
            kotlinx.coroutines.delay(delayMs)
        }
        return checkForInternet(context)
    }

    fun checkForInternet(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Other transports, such as Ethernet, count as no connection.
        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
    }
}
