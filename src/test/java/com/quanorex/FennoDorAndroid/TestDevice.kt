/*
 * Application extensions that set up the Robolectric device the init tests rely on: network state
 * as ConnectivityManager reports it, and a billing service the package manager can resolve and
 * bind.
 */
package com.quanorex.FennoDorAndroid

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The network on (over Wi-Fi) or off, as the library's connection checks see it. */
internal fun Application.setNetwork(on: Boolean) {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setDefaultNetworkActive(on)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // When off, the new capabilities carry no transport, so they replace the earlier Wi-Fi ones.
    if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Stand-in for the Play Store's billing service: every call answers OK and no purchase is held. */
internal fun Application.installPlayStoreBillingService() {
    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
    shadowOf(packageManager).addServiceIfNotPresent(component)
    // The intent filter lets the bind intent's action resolve to the registered component.
    shadowOf(packageManager).addIntentFilterForService(component, IntentFilter(intent.action))
    val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            reply?.writeNoException()
            reply?.writeInt(0)
            return true
        }
    }
    // Binding the explicit copy of the intent returns the binder below, so a client connecting to
    // the billing service gets that binder.
    shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(Intent(intent).setComponent(component), component, binder)
}
