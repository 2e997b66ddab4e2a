/*
 * Robolectric tests that run SmFlowManager.init against "AppConfig" Firestore documents and check
 * which remote config, config source and monetization interface each document leads to. Each test
 * writes a document, points remoteConfig() at its id, calls init and then waits in awaitStatus
 * until currentStatus settles. awaitStatus pumps the main looper on each pass, so work posted to
 * it during init runs. setUp replaces the remote config singleton and clears the chosen interface
 * but leaves SmFlowManager.instance in place, so each test sets the document id it needs before
 * calling init.
 */
package com.quanorex.FennoDorAndroid

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bribevel.sketches.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.quanorex.FennoDorAndroid.model.SmFlowStatus
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.implementations.NativeMonetization
import com.quanorex.FennoDorAndroid.monetization.implementations.SuperwallUtility
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import configmirror.ConfigMirrorServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SmFlowManagerInitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // a new process: remote config and the chosen interface start empty
        RemoteConfigUtility.instance = RemoteConfigUtility()
        // Cleared so the assertSame checks see only the interface picked by this test's init,
        // never one left from an earlier test.
        UserSubStatus.instance.monetizationInterface = null
        // Init reads the network state and binds billing, so both are set up before any test calls
        // it.
        app.setNetwork(true)
        app.installPlayStoreBillingService()
    }

    @Test
    fun documentSayingInHouseReachesDoneWithNativeBilling() {
        initWithDocument("inHouse")
        // 40 is the value putDocument writes, which proves the config came from this test's
        // Firestore document.
        assertEquals(40, RemoteConfigUtility.instance.config.newUserMonetizationPercentage)
        // The entry has useDefault true with defaultType "inHouse", so the value read back is the
        // default type itself.
        assertEquals("inHouse", RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
        assertSame(NativeMonetization.instance, UserSubStatus.instance.monetizationInterface)
    }

    @Test
    fun documentSayingSuperwallReachesDoneWithSuperwall() {
        initWithDocument("superwall")
        assertEquals("superwall", RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
        assertSame(SuperwallUtility.instance, UserSubStatus.instance.monetizationInterface)
    }

    @Test
    fun missingDocumentFallsBackToMirrorThenDiskCacheThenDefaults() {
        // The same token string is passed to configBackupToken below, so the mirror answers the
        // manager's reads.
        val mirror = ConfigMirrorServer("read-token")
        // The mirror holds a config for "doc-missing" only, and no Firestore document with that id
        // is written.
        mirror.put("doc-missing", """{"newUserMonetizationPercentage": 55}""")
        SmFlowManager.instance.remoteConfig().documentId("doc-missing")
            .configBackupBaseUrl(mirror.baseUrl).configBackupToken("read-token")
        // Firestore has no "doc-missing", so the 55 can only come from the mirror's copy.
        assertConfigFrom("cloudflare", 55)

        mirror.close()
        // With the mirror closed, the second run still finds 55 under "cache", so the first run
        // must have kept the mirror's answer on disk.
        assertConfigFrom("cache", 55)

        // This id was never fetched or cached and the mirror is closed, so only built-in defaults
        // remain: source "none" and a null percentage.
        SmFlowManager.instance.remoteConfig().documentId("doc-never-cached")
        assertConfigFrom("none", null)
        // Init still leaves Loading, since assertConfigFrom returned, but the remote config status
        // records the failure as Error.
        assertTrue(SmFlowManager.instance.currentStatus.value.remoteConfigStatus is BaseStatus.Error)
    }

    @Test
    fun noNetworkShowsNoConnectionDialogWhoseRetryRunsInitAgain() {
        putDocument("doc-retry", "superwall")
        app.setNetwork(false)
        // Registered before the activity is built so the tracker sees it start and the manager has
        // an activity to show the dialog on.
        app.registerActivityLifecycleCallbacks(SmFlowManager.instance.generateActivityTracker())
        val started = Robolectric.buildActivity(FragmentActivity::class.java).setup()

        SmFlowManager.instance.init(app, "1.0", "pro_subs")
        // With the network off, init stops at a network error instead of reaching Done.
        awaitStatus { it.isNetworkError() }
        // a rotation recreates the dialog
        val dialog = started.recreate().get().supportFragmentManager.findFragmentByTag("NoConnectionDialog") as DialogFragment

        // The network comes back before Retry is clicked, so the rerun init can fetch the document
        // and finish both statuses.
        app.setNetwork(true)
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitStatus { it.monetizationStatus is BaseStatus.Done && it.remoteConfigStatus is BaseStatus.Done }
    }

    @Test
    fun dynamicPlacementWithNoKeyIsBlockedOnceTheLibraryCounterPassesTheRemoteCount() {
        // skipSuperwall is true and stickers_pro has a remote count of 2, the limit the library
        // counter is checked against below.
        Firebase.firestore.collection("AppConfig").document("doc-counts").set(
            mapOf("skipSuperwall" to true, "remotePlacements" to listOf(mapOf("name" to "stickers_pro", "enabled" to true, "count" to 2)))
        )
        SmFlowManager.instance.remoteConfig().documentId("doc-counts")
        SmFlowManager.instance.forceFreeForTesting()
        // The empty dynamic parameter map means this placement has no key.
        SmFlowManager.instance.addPlacementIfNotThere(listOf(PlacementCheckAction("stickers_pro", checkingDynamicParameter = mutableMapOf())))
        SmFlowManager.instance.init(app, "1.0", "pro_subs", useLibraryToSaveCounters = true)
        awaitStatus { it.monetizationStatus is BaseStatus.Done && it.remoteConfigStatus is BaseStatus.Done }

        val stickers = PlacementCheckAction("stickers_pro", checkingDynamicParameter = mutableMapOf())
        // A fresh action with the same name is used, so the check does not rely on the object
        // registered before init; a counter of 5 passes the remote count of 2, so the placement is
        // blocked.
        SmFlowManager.instance.updateLibraryCounterForPlacement(stickers, 5)
        assertTrue(SmFlowManager.instance.checkPlacementBlocked(stickers))
    }

    @Test
    fun showPaywallBeforeInitAnswersFalse() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var purchased: Boolean? = null
        // Init never ran, and the assertion follows without idling, so the callback must get false
        // at once, on this thread.
        SmFlowManager.instance.showPaywall(PlacementCheckAction("export"), { purchased = it })
        assertEquals(false, purchased)
    }

    private fun initWithDocument(paywallMethod: String) {
        // Each paywall method gets its own document id, such as "doc-superwall".
        putDocument("doc-$paywallMethod", paywallMethod)
        SmFlowManager.instance.init(app, "1.0", "pro_subs")
        awaitStatus { it.monetizationStatus is BaseStatus.Done && it.remoteConfigStatus is BaseStatus.Done }
    }

    private fun putDocument(id: String, paywallMethod: String) {
        Firebase.firestore.collection("AppConfig").document(id).set(
            mapOf(
                "newUserMonetizationPercentage" to 40,
                "monetization" to mapOf(
                    "paywallMethod" to mapOf("name" to "paywallMethod", "defaultType" to paywallMethod, "useDefault" to true)
                ),
            )
        )
        SmFlowManager.instance.remoteConfig().documentId(id)
    }

    /**
     * The singleton is replaced before each run, so the source and percentage checked come only
     * from this init.
     */
    private fun assertConfigFrom(source: String, newUserPercentage: Int?) {
        RemoteConfigUtility.instance = RemoteConfigUtility()
        SmFlowManager.instance.init(app, "1.0", "pro_subs")
        // Waits for monetization alone, since the remote config status may end in Error rather
        // than Done.
        awaitStatus { it.monetizationStatus !is BaseStatus.Loading }
        assertEquals(source, RemoteConfigUtility.instance.monetizationDebugSnapshot(app).configSource)
        assertEquals(newUserPercentage, RemoteConfigUtility.instance.config.newUserMonetizationPercentage)
    }

    /**
     * Polls for at most 20 seconds; on timeout check throws with the last status seen.
     */
    private fun awaitStatus(reached: (SmFlowStatus) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!reached(SmFlowManager.instance.currentStatus.value)) {
            check(System.currentTimeMillis() < deadline) { "status stuck at ${SmFlowManager.instance.currentStatus.value}" }
            // Idling runs the work init posted to the main looper, and the 20 ms sleep gives
            // background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
