/*
 * Robolectric test that runs SmFlowManager.init with a Firestore document carrying kochavaGUID and
 * reads what the Kochava measurement SDK posts to a KochavaServer. The server's url reaches the
 * SDK through the PayloadType.SERVER_PROPERTY system property, so the property must be set before
 * init. await polls the server for one payload kind until enough have come in. tearDown shuts the
 * SDK down, stops the server, clears the property and replaces the KochavaUtility singleton, so a
 * later test starts with none of this state.
 */
package com.quanorex.FennoDorAndroid.analytics

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.consent.PayloadType
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.kochava.measurement.base.Measurement
import com.kochava.server.KochavaServer
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class KochavaUtilityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = KochavaServer()

    @After
    fun tearDown() {
        Measurement.getInstance().shutdown(app, true)
        server.stop()
        System.clearProperty(PayloadType.SERVER_PROPERTY)
        KochavaUtility.instance = KochavaUtility()
    }

    @Test
    fun initStartsWithTheConfiguredGuidThenPurchasesAndConsentReachTheServer() {
        // Set before init so the SDK sends its payloads to this server's url.
        System.setProperty(PayloadType.SERVER_PROPERTY, server.url())
        // A fresh remote config, so kochavaGUID is read from this test's document alone.
        RemoteConfigUtility.instance = RemoteConfigUtility()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Only Wi-Fi capabilities are set here; the default network's active flag is left as it
        // is.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        Firebase.firestore.collection("AppConfig").document("doc-kochava").set(mapOf("kochavaGUID" to "kotest-app"))
        SmFlowManager.instance.remoteConfig().documentId("doc-kochava")

        SmFlowManager.instance.init(app, "1.0", "pro_subs")
        val install = await("install", 1)[0]
        assertEquals("kotest-app", install.getString("kochava_app_id"))
        // Ad tracking is limited in the install payload because consent has not been given yet.
        assertEquals(true, install.getJSONObject("data").getJSONObject("device_parameters").getBoolean("app_limit_ad_tracking"))
        val userId = AnalyticsUtils.instance.currentUserId()
        // The identity link carries the AnalyticsUtils user id under keychainID.
        assertEquals(userId, await("identityLink", 1)[0].getJSONObject("data").getJSONObject("identity_link").getString("keychainID"))

        // Sent before consent; the second purchase, sent after updateKochavaConsent(true), is the
        // one whose device parameters are checked below.
        KochavaUtility.instance.trackPurchase("pro.monthly", 4.99, "USD", null, true)
        SmFlowManager.instance.updateKochavaConsent(true)
        KochavaUtility.instance.trackPurchase("pro.yearly", 29.99, "EUR", "Pro Yearly", false)

        // The two events come back in the order sent; if fewer than two arrive, the destructuring
        // throws an index error.
        val (trial, subscribe) = await("event", 2).map { it.getJSONObject("data") }
        assertEquals("Start Trial", trial.getString("event_name"))
        // With a null name and true as the last argument, the event is "Start Trial" and the
        // product id "pro.monthly" stands as its name.
        assertEquals("""{"name":"pro.monthly","price":4.99,"currency":"USD","user_id":"$userId"}""", trial.getJSONObject("event_data").toString())
        assertEquals("Subscribe", subscribe.getString("event_name"))
        // With "Pro Yearly" given and false as the last argument, the event is "Subscribe" and the
        // given name replaces the product id.
        assertEquals("""{"name":"Pro Yearly","price":29.99,"currency":"EUR","user_id":"$userId"}""", subscribe.getJSONObject("event_data").toString())
        // After consent, ad tracking is no longer limited.
        assertEquals(false, subscribe.getJSONObject("device_parameters").getBoolean("app_limit_ad_tracking"))
    }

    /**
     * Gives up after 1000 passes of 20 ms and returns whatever has arrived, so a caller may get
     * fewer than count payloads.
     */
    private fun await(kind: String, count: Int): List<JSONObject> {
        // Counted in steps: the clock System.currentTimeMillis reads may jump under Robolectric.
        var waited = 0
        while (server.received(kind).size < count && waited < 20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            waited += 20
        }
        return server.received(kind)
    }
}
