/*
 * Robolectric tests for SmFlowManager's support features: filing requests with a ZendeskServer,
 * the support form dialog, attachment limits and the intents behind links and emails. Before
 * points ZendeskSupportService at the server's baseUrl; After closes the server and restores the
 * LifecycleAware recomposer factory that the form tests replace. The form tests drive the Compose
 * UI through semantics: nodes gathers every node from all window roots, node picks one by its
 * text, click and type call its OnClick or SetText action. Each step then calls idle, which
 * flushes snapshot writes and advances the main looper so recomposition and animations finish
 * before the next lookup.
 */
package com.quanorex.FennoDorAndroid.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.bribevel.sketches.MainActivity
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.model.RemoteConfig
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import zendesk.ZendeskServer

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * "sketches" is also the zendeskAppName in the remote config and the app name passed to
     * showSupportView.
     */
    private val server = ZendeskServer("sketches")
    private val flows = SmFlowManager.instance

    @Before
    fun pointAtStandIn() {
        ZendeskSupportService.baseUrl = server.baseUrl
    }

    @After
    fun stop() {
        server.close()
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    @Test
    fun submitSupportRequestFilesTicketOrReturnsRefusal() = runBlocking {
        // the remote config names the Zendesk app
        Firebase.firestore.collection("AppConfig").document("doc-support")
            .set(mapOf("supportConfig" to mapOf("zendeskAppName" to "sketches")))
        // Calls initConfig directly, without SmFlowManager.init, so only the config is loaded
        // before the request is filed.
        RemoteConfigUtility.instance.initConfig(RuntimeEnvironment.getApplication(), RemoteConfig.Builder().documentId("doc-support").build(), flows)
        // The finally block replaces the singleton so this document's supportConfig does not reach
        // later tests.
        try {
            val log = "trace".toByteArray()
            val sent = flows.submitSupportRequest(RuntimeEnvironment.getApplication(), "Crash", "It closes when I open a sketch",
                "ann@example.com", "Ann", listOf(SupportAttachment("log.txt", log, "text/plain")))
            // errorMessage is the assertion message, so a failure shows why the request was
            // refused.
            assertTrue(sent.errorMessage, sent.success)
            val ticket = server.tickets.single()
            assertEquals("Ann", ticket.request.getJSONObject("requester").getString("name"))
            assertTrue(ticket.request.getJSONObject("comment").getString("body").startsWith("It closes when I open a sketch"))
            // The upload must carry the same bytes as the attachment.
            assertArrayEquals(log, ticket.uploads.single().data)

            // "ann" is no email address: the server answers 422, and the error message must carry
            // both the code and the field "requester.email".
            val refused = flows.submitSupportRequest(RuntimeEnvironment.getApplication(), "Crash", "It closes when I open a sketch",
                "ann", null, emptyList())
            assertFalse(refused.success)
            assertTrue(refused.errorMessage, refused.errorMessage!!.contains("422") && refused.errorMessage!!.contains("requester.email"))
        } finally {
            RemoteConfigUtility.instance = RemoteConfigUtility()
        }
    }

    @Test
    fun formSendsTicketWithAttachmentAndCloses() {
        // frames come with the clock, so the menu's animation ends
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher is one per process, and a Compose test run before may have left it waiting
        // on a callback that Robolectric dropped: the form's windows recompose on this test's main thread and frames.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance())) }
        // The activity is set up only after the factory is replaced, so its windows recompose with
        // the test's main-thread dispatcher.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        flows.showSupportView(activity, "sketches", "com.bribevel.sketches")
        idle()
        type("Email", "ann@example.com")
        type("Subject", "Crash")
        // Opening the topic menu and picking "Report a Bug" puts "Topic: Bug" in the ticket body,
        // checked below.
        click("I need help with…")
        click("Report a Bug")
        type("Description (min 16 chars)", "too short")
        // "too short" has 9 characters, under the 16 the label asks for, so Send is disabled.
        assertTrue(SemanticsProperties.Disabled in node("Send").config)
        type("Description (min 16 chars)", "It closes when I open a sketch")

        val file = Uri.parse("content://files/notes.txt")
        // Registered before picking, so reading the picked uri yields "notes".
        shadowOf(activity.contentResolver).registerInputStream(file, ByteArrayInputStream("notes".toByteArray()))
        click("Add")
        // Add starts a picker for result; the test answers it with the registered uri as the
        // result data.
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        idle()
        click("Send")
        // Sending does not finish within one idle, so this tries up to 100 rounds of a 10 ms sleep
        // plus idling, and stops idling once the dialog is gone.
        repeat(100) { if (activity.supportFragmentManager.findFragmentByTag(SMSupportFormDialog.TAG) != null) idle(10) }

        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(SMSupportFormDialog.TAG))
        assertEquals("Sent! We'll get back to you.", ShadowToast.getTextOfLatestToast())
        val ticket = server.tickets.single()
        assertEquals("ann@example.com", ticket.request.getJSONObject("requester").getString("email"))
        assertTrue(ticket.request.getJSONObject("comment").getString("body").contains("Topic: Bug"))
        assertEquals("notes.txt", ticket.uploads.single().filename)
    }

    @Test
    fun fileTooLargeToHoldIsNotAttached() {
        // Unlike the form test, the choreographer is not paused here; only the recomposer factory
        // is replaced.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance())) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        flows.showSupportView(activity, "sketches", "com.bribevel.sketches")
        idle()
        // a file of more than 2 GiB, such as a long video, reports Int.MAX_VALUE bytes available
        val video = Uri.parse("content://files/video.mp4")
        // The stream holds no data, yet available() reports Int.MAX_VALUE, the value the comment
        // above gives for a file over 2 GiB.
        shadowOf(activity.contentResolver).registerInputStream(video, object : InputStream() {
            override fun read() = -1
            override fun available() = Int.MAX_VALUE
        })
        click("Add")
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(video))
        idle()
        // No node's text may mention the file, so the form neither lists nor attaches it.
        assertFalse(nodes().any { "video.mp4" in it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() })
    }

    @Test
    fun linksStartTheirIntents() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The configured address becomes the mailto uri sendSupportEmail starts.
        flows.urlsConfig().supportEmail("help@bribevel.com")
        flows.sendSupportEmail(activity)
        assertEquals("mailto:help@bribevel.com", shadowOf(activity).nextStartedActivity.dataString)
        flows.openLink(activity, "https://bribevel.com/terms")
        val link = shadowOf(activity).nextStartedActivity
        assertEquals("https://bribevel.com/terms", link.dataString)
        // The link intent carries the extra new_window set to true.
        assertTrue(link.getBooleanExtra("new_window", false))
        flows.openUserSubscriptions(activity)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions?package="))
    }

    @Test
    fun supportEmailWithNoMailAppDoesNotCrash() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With activity checks on, Robolectric's startActivity throws when no activity resolves
        // the intent, as it does for mail here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        flows.sendSupportEmail(activity)
        // sendSupportEmail must handle the failed start, leaving no started activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    private fun idle(ms: Long = 0) {
        // Sleeping gives work off the main thread time before the looper is pumped.
        if (ms > 0) Thread.sleep(ms)
        // Writes made by semantics actions outside composition only schedule recomposition once
        // apply notifications are sent.
        Snapshot.sendApplyNotifications()
        // Five rounds of 20 ms advance the main looper clock by 100 ms, so frames and short
        // animations run.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    // every semantics node of the Compose windows on screen (the dialog's and its menu's)
    private fun nodes(): List<SemanticsNode> {
        // Compose windows are found by walking each window's views for ViewRootForTest roots.
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Depth first, each parent before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // windowViews covers every window on screen, so nodes in the dialog and its popup menu are
        // both found.
        return WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun node(text: String): SemanticsNode {
        // associateBy keeps the last node per text, and nodes without text share the null key, so
        // a repeated text resolves to the last node found.
        val texts = nodes().associateBy { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        return texts[text] ?: throw AssertionError("no \"$text\" in ${texts.keys}")
    }

    private fun click(text: String) {
        // Calls the click action directly instead of sending touch events; the !! throws if the
        // node has no click action.
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    // a text field is found by its label
    private fun type(label: String, text: String) {
        // Replaces the field's whole text with the given string.
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }
}
