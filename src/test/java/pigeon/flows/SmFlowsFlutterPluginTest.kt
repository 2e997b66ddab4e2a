/*
 * Drives the library from Dart's side of the Flutter bridge under Robolectric, with no Dart code
 * running. Each test first turns the network on, installs the billing service and writes an
 * AppConfig document to Firestore. It then builds MainActivity and takes its engine's
 * dartMessenger. Through that messenger it sends FlutterToNativeApi messages and handles
 * NativeToFlutterApi ones with the same PigeonCodec. Every wait polls the main looper, because
 * replies and callbacks are posted there.
 */
package pigeon.flows

import android.app.Application
import android.os.Looper
import com.bribevel.sketches.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.firestore
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.installPlayStoreBillingService
import com.quanorex.FennoDorAndroid.setNetwork
import com.quanorex.FennoDorAndroid.monetization.dialog.NativePaywallDialog
import com.quanorex.FennoDorAndroid.support.ZendeskSupportService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zendesk.ZendeskServer

@RunWith(RobolectricTestRunner::class)
class SmFlowsFlutterPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val codec = PigeonCodec()

    @Test
    fun dartDrivesTheLibraryThroughTheBridge() {
        // Same order as initFromDart: network, billing and config document are all in place before
        // the activity is built.
        app.setNetwork(true)
        app.installPlayStoreBillingService()
        Firebase.firestore.collection("AppConfig").document("doc-bridge").set(
            mapOf("monetization" to mapOf("paywallMethod" to mapOf("name" to "paywallMethod", "defaultType" to "inHouse", "useDefault" to true)))
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        val statuses = mutableListOf<LibStatus>()
        var declines = 0
        // Registered before initNative so the LOADING status is also caught. The assertion below
        // expects exactly LOADING then DONE.
        listen(dart, "onLibStatusChanged") { statuses += (it[0] as LibStatusInfo).status }
        listen(dart, "onPaywallDecline") { declines++ }

        call(dart, "initNative", InitNativeData("doc-bridge", "pro_subs", "", "1.0", "https://p", "https://t", "help@example.com", false))
        await { statuses.lastOrNull() == LibStatus.DONE }
        assertEquals(listOf(LibStatus.LOADING, LibStatus.DONE), statuses)

        // a placement the config doesn't name is blocked for a free user
        assertEquals(MonetizationPlacementCheckResponse(true, "BLOCKED"), call(dart, "checkPlacement", MonetizationPlacement("export")))

        var purchase: Any? = null
        // Sent without waiting, unlike call. showPaywall only answers once the dialog closes, and
        // the dialog has to be dismissed between the send and the reply.
        send(dart, "showPaywall", MonetizationPlacement("export")) { purchase = it }
        await { activity.supportFragmentManager.fragments.any { it is NativePaywallDialog } }
        (activity.supportFragmentManager.fragments.single { it is NativePaywallDialog } as NativePaywallDialog).dismiss()
        await { purchase != null }
        // purchase holds the whole reply list, so it is compared with a one-element list. call
        // would have unwrapped it with single().
        assertEquals(listOf(PurchaseResponse(PurchaseResult.DECLINED)), purchase)
        assertEquals(1, declines)

        // The config sets useDefault with defaultType "inHouse", so that value comes back instead
        // of the "superwall" default that Dart passes.
        assertEquals(RemoteTestResult("paywallMethod", "inHouse"), call(dart, "readRemoteTest", RemoteTest("paywallMethod", "superwall")))

        // The null "skipped" value is sent alongside "screen". Only "screen" is checked on the
        // logged event.
        call(dart, "sendAnalytics", AnalyticsMessage("dart_tap", mapOf("screen" to "home", "skipped" to null), 0L))
        // The FirebaseAnalytics under test keeps logged events in a list. The last entry is the
        // event just sent.
        val (name, params) = FirebaseAnalytics.getInstance(app).events.last()
        assertEquals("dart_tap", name)
        assertEquals("home", params!!.getString("screen"))
    }

    @Test
    fun dartPlacementsFollowTheRemoteConfig() {
        // layers_extra is configured as disabled, and save_slots as enabled with a count of 3.
        val (activity, dart) = initFromDart("doc-placements", mapOf("monetization" to inHouse, "remotePlacements" to listOf(
            mapOf("name" to "layers_extra", "enabled" to false), mapOf("name" to "save_slots", "enabled" to true, "count" to 3))))
        // Asking for save_slots with a count of 1 against the configured 3 is expected to be not
        // blocked.
        assertEquals(MonetizationPlacementCheckResponse(false, "NOT_BLOCKED"), call(dart, "checkPlacement", MonetizationPlacement("save_slots", mapOf("count" to 1))))
        // The disabled placement answers DECLINED directly. The next line checks that no paywall
        // dialog was opened for it.
        assertEquals(PurchaseResponse(PurchaseResult.DECLINED), call(dart, "showPaywall", MonetizationPlacement("layers_extra")))
        assertTrue(activity.supportFragmentManager.fragments.none { it is NativePaywallDialog })
    }

    @Test
    fun dartReadsTheDocumentsAssignedTest() {
        // The only active type has prob 100, so export_limit resolves to "ten" rather than its
        // default "five". brush_limit is absent from the document, so Dart's own default "six" is
        // returned unchanged.
        val tests = listOf(mapOf("name" to "export_limit", "defaultType" to "five", "activeTypes" to listOf(mapOf("name" to "ten", "prob" to 100))))
        val (_, dart) = initFromDart("doc-tests", mapOf("monetization" to inHouse + ("additionalTests" to tests)))
        assertEquals(RemoteTestResult("export_limit", "ten"), call(dart, "readRemoteTest", RemoteTest("export_limit", "five")))
        assertEquals(RemoteTestResult("brush_limit", "six"), call(dart, "readRemoteTest", RemoteTest("brush_limit", "six")))
    }

    @Test
    fun dartSupportRequestKeepsItsTopic() = ZendeskServer("sketches").use { server ->
        ZendeskSupportService.baseUrl = server.baseUrl
        val (_, dart) = initFromDart("doc-topic", mapOf("monetization" to inHouse, "supportConfig" to mapOf("zendeskAppName" to "sketches")))
        val sent = call(dart, "submitSupportRequest", SupportRequest("ann@example.com", "Bug", "Crash", "It closes when I open a sketch"))
        assertEquals(SupportSubmitResult(true), sent)
        // Exactly one ticket must arrive, and its comment body must carry the request's topic as
        // "Topic: Bug".
        assertTrue(server.tickets.single().request.getJSONObject("comment").getString("body").contains("Topic: Bug"))
    }

    @Test
    fun dartRestoreAnswersOnceTheSuperwallRestoreHasRun() {
        val restoring = mapOf("name" to "forceRestore", "defaultType" to "yes", "useDefault" to true)
        val (_, dart) = initFromDart("doc-restore", mapOf("monetization" to mapOf(
            "paywallMethod" to mapOf("name" to "paywallMethod", "defaultType" to "superwall", "useDefault" to true), "additionalTests" to listOf(restoring))))
        try {
            // restorePurchase takes no argument, so send passes a null message rather than a list.
            assertEquals(RestorePurchaseResult(true, "offline_pref"), call(dart, "restorePurchase", null))
        } finally {
            // In finally so the singleton is reset to free even when the assertion fails, and the
            // restored state cannot reach later tests.
            SmFlowManager.instance.forceFreeForTesting()
        }
    }

    /**
     * Config that picks the in-house paywall by default. The tests reuse it and add to it.
     */
    private val inHouse = mapOf("paywallMethod" to mapOf("name" to "paywallMethod", "defaultType" to "inHouse", "useDefault" to true))

    /** MainActivity, and Dart's end of its messenger once Dart's initNative has reached DONE on this config document. */
    private fun initFromDart(docId: String, document: Map<String, Any>): Pair<MainActivity, BinaryMessenger> {
        app.setNetwork(true)
        app.installPlayStoreBillingService()
        Firebase.firestore.collection("AppConfig").document(docId).set(document)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor.dartMessenger
        var status: LibStatus? = null
        listen(dart, "onLibStatusChanged") { status = (it[0] as LibStatusInfo).status }
        call(dart, "initNative", InitNativeData(docId, "pro_subs", "", "1.0", "https://p", "https://t", "help@example.com", false))
        await { status == LibStatus.DONE }
        return activity to dart
    }

    /** Plays a Dart handler of a NativeToFlutterApi message, answering success. */
    private fun listen(dart: BinaryMessenger, method: String, onMessage: (List<Any?>) -> Unit) {
        // The channel name is Pigeon's prefix plus the API and method name. Both directions must
        // use the same codec to read the data classes.
        BasicMessageChannel<Any?>(dart, "dev.flutter.pigeon.sm_flows_flutter.NativeToFlutterApi.$method", codec)
            .setMessageHandler { message, reply -> onMessage(message as? List<Any?> ?: emptyList()); reply.reply(emptyList<Any?>()) }
    }

    /** Dart sends a method's argument in a list, and nothing for a method without one. */
    private fun send(dart: BinaryMessenger, method: String, arg: Any?, onReply: (Any?) -> Unit) {
        // arg?.let turns a null argument into a null message, which is what a method without an
        // argument receives.
        BasicMessageChannel<Any?>(dart, "dev.flutter.pigeon.sm_flows_flutter.FlutterToNativeApi.$method", codec).send(arg?.let { listOf(it) }, onReply)
    }

    /** A Dart call of a FlutterToNativeApi method and its result (an error reply fails). */
    private fun call(dart: BinaryMessenger, method: String, arg: Any?): Any? {
        var reply: Any? = null
        send(dart, method, arg) { reply = it }
        await { reply != null }
        // A success reply is a one-element list holding the result, or null for a method without
        // one. Any other length makes single() throw, so the test fails.
        return (reply as List<*>).single()
    }

    private fun await(reached: () -> Boolean) {
        // A wall-clock limit of 20 seconds. check throws "timed out" once it has passed and the
        // condition is still false.
        val deadline = System.currentTimeMillis() + 20_000
        while (!reached()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs everything posted to the main looper, where channel replies and handlers are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background work time to post its next result before the
            // condition is checked again.
            Thread.sleep(20)
        }
    }
}
