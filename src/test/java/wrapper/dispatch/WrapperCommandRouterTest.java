/*
 * Sends wrapper commands as JSON text through Measurement.executeAdvancedInstruction and checks
 * their effects. Some are checked through replies to a WrapperResponder, which land in a queue.
 * Others are checked through payloads the test server receives, SDK state or captured log lines.
 * Within the first test, order matters: wrapper_start must run before the queries, and
 * wrapper_shutdown comes last.
 */
package wrapper.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kochava.measurement.base.Measurement;
import com.kochava.measurement.base.ServerTestBase;

import loglevel.LogLevel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WrapperCommandRouterTest extends ServerTestBase
{
    /**
     * Every reply string the responder gets lands here in order; reply() takes them one at a time.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final WrapperResponder responder = replies::add;

    /**
     * A null responder is passed for commands whose answer the test does not read.
     */
    private void send(final String command, final String json, final WrapperResponder responder)
    {
        Measurement.getInstance().executeAdvancedInstruction(context, command, json, responder);
    }

    /** The next reply; listeners answer on the main thread, so it is run meanwhile. */
    private JSONObject reply() throws Exception
    {
        // Up to 300 polls of 50 ms each, so about 15 seconds before "no reply" is thrown.
        for (int i = 0; i < 300; i++) {
            // Idled before each poll, because a reply posted to the main thread is only delivered
            // while the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            final String text = replies.poll(50, TimeUnit.MILLISECONDS);
            if (text != null) {
                return new JSONObject(text);
            }
        }
        throw new AssertionError("no reply");
    }

    private boolean logged(final String text)
    {
        // ShadowLog collects android.util.Log output, so a message can be checked after the
        // command that logged it.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void commandsReachTheirCallsAndAnswer() throws Exception
    {
        // Passing a level name as JSON text should set the SDK's log level. It is read back
        // directly here.
        send("wrapper_setLogLevel", "{\"logLevel\":\"trace\"}", null);
        assertEquals(LogLevel.TRACE, Measurement.getInstance().getLogLevel());

        // The generic GUID comes before the partner name.
        send("wrapper_start", "{\"appGuid\":\"kotest-guid\",\"partnerName\":\"partner\"}", null);
        // Waits up to 15 seconds for the first install payload and checks that it carries the GUID
        // from the command.
        final JSONObject install = server.await("install", 1, 15000).get(0);
        assertEquals("kotest-guid", install.getString("kochava_app_id"));

        send("wrapper_getStarted", "", responder);
        assertTrue(reply().getBoolean("started"));
        send("wrapper_retrieveInstallId", "", responder);
        // The installId reply must equal the device id that the install payload carried.
        assertEquals(install.getJSONObject("data").getString("kochava_device_id"), reply().getString("installId"));
        send("wrapper_retrieveInstallAttribution", "", responder);
        assertEquals("organic", reply().getJSONObject("installAttribution").getJSONObject("attribution").getString("network"));
        send("wrapper_setConfigCompletedListener", "", responder);
        assertNotNull(reply().getJSONObject("config"));
        // An empty path with a one-second timeout should still reply with a deeplink object.
        send("wrapper_processDeeplink", "{\"path\":\"\",\"timeout\":1}", responder);
        assertNotNull(reply().getJSONObject("deeplink"));

        // Without a name, the link is rejected with a log line instead of being sent. The next
        // call adds the name, and exactly one identityLink payload is expected.
        send("wrapper_registerIdentityLink", "{\"value\":\"42\"}", null);
        assertTrue(logged("registerIdentityLink: invalid name"));
        send("wrapper_registerIdentityLink", "{\"name\":\"user\",\"value\":\"42\"}", null);
        assertEquals(1, server.await("identityLink", 1, 10000).size());

        send("wrapper_sendEvent", "{\"eventName\":\"buy\",\"eventData\":{\"price\":2}}", null);
        final JSONObject event = server.await("event", 1, 10000).get(0).getJSONObject("data");
        assertEquals("buy", event.getString("event_name"));
        assertEquals(2, event.getJSONObject("event_data").getInt("price"));

        send("wrapper_enableAppleAtt", "{}", null);
        send("wrapper_fly", "{}", null);
        assertTrue(logged("Unknown instruction: wrapper_fly"));
        // Both commands are sent, but only wrapper_fly is logged as unknown, so
        // wrapper_enableAppleAtt counts as a known instruction here.
        assertFalse(logged("Unknown instruction: wrapper_enableAppleAtt"));

        // deleteData false still stops the SDK, and isStarted turns false.
        send("wrapper_shutdown", "{\"deleteData\":false}", null);
        assertFalse(Measurement.getInstance().isStarted());
    }

    @Test
    public void processDeeplinkWithoutATimeoutReplies() throws Exception
    {
        send("wrapper_start", "{\"appGuid\":\"kotest-guid\"}", null);
        // No timeout is given, yet a reply carrying the path as its destination is still expected.
        send("wrapper_processDeeplink", "{\"path\":\"fennodor://home\"}", responder);
        assertEquals("fennodor://home", reply().getJSONObject("deeplink").getString("destination"));
    }
}
