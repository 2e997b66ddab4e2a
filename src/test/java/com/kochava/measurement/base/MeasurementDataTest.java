/*
 * Tests the data calls of the measurement singleton against the test server that ServerTestBase
 * starts: events, identity links, custom values, device identifiers and default parameters. Each
 * test passes one refused input alongside valid ones. It then waits for the server to receive the
 * resulting payload, compares that payload's JSON as a string, and checks that the refusal was
 * logged under the KVA/Base/Measurement tag.
 */
package com.kochava.measurement.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.MeasurementApi;

import event.EventFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The SDK's data calls reach the server stand-in; a refused input is logged and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDataTest extends ServerTestBase
{
    /**
     * The singleton is shared by all tests; ServerTestBase shuts it down with data deletion after
     * each one.
     */
    private final MeasurementApi measurement = Measurement.getInstance();

    @Before
    public void start()
    {
        // JUnit 4 runs ServerTestBase's @Before first, so the server URL property and the context
        // are already set when this start runs.
        measurement.startWithAppGuid(context, "kotest-guid");
    }

    @Test
    public void eventCarriesItsNameDataAndReceipt() throws Exception
    {
        // An empty event name is refused and logged, so only the second event reaches the server.
        measurement.sendWithEvent(EventFactory.create(""));
        // setName, setPrice, setCurrency and setUserId end up as keys inside event_data after the
        // keys from setData, while the receipt goes into its own receipt object.
        measurement.sendWithEvent(EventFactory.create("Level Complete").setData(new JSONObject().put("level", 3))
                .setName("forest").setPrice(0.99).setCurrency("USD").setUserId("u-7").setGooglePlayReceipt("receipt", "sig"));

        // Asks for one event and then checks that exactly one arrived, so the refused event sent
        // nothing.
        final List<JSONObject> events = server.await("event", 1, 10000);
        assertEquals(1, events.size());
        final JSONObject data = events.get(0).getJSONObject("data");
        assertEquals("Level Complete", data.getString("event_name"));
        // The comparison is by string, so key order is checked too: level from setData first, then
        // name, price, currency and user_id.
        assertEquals("{\"level\":3,\"name\":\"forest\",\"price\":0.99,\"currency\":\"USD\",\"user_id\":\"u-7\"}",
                data.getJSONObject("event_data").toString());
        assertEquals("sig", data.getJSONObject("receipt").getString("signature"));
        assertLogged("sendWithEvent: invalid eventName");
    }

    @Test
    public void identityLinkIsSent() throws Exception
    {
        // An empty link name is refused, so the second call produces the only identityLink
        // payload.
        measurement.registerIdentityLink("", "u-1");
        measurement.registerIdentityLink("keychainID", "u-1");

        final List<JSONObject> links = server.await("identityLink", 1, 10000);
        assertEquals(1, links.size());
        assertEquals("{\"keychainID\":\"u-1\"}", links.get(0).getJSONObject("data").getJSONObject("identity_link").toString());
        assertLogged("registerIdentityLink: invalid name, empty");
    }

    @Test
    public void refusedOrClearedIdentityLinkSendsNothing() throws Exception
    {
        // Builds a value of 257 'x' characters, which the SDK refuses; the null value that follows
        // sends no link either.
        measurement.registerIdentityLink("keychainID", new String(new char[257]).replace('\0', 'x'));
        measurement.registerIdentityLink("keychainID", null);
        measurement.registerIdentityLink("user", "u-2");

        // Asking for two links with a short wait and getting one shows that neither earlier call
        // sent anything; the link received holds only the user key.
        final List<JSONObject> links = server.await("identityLink", 2, 2000);
        assertEquals(1, links.size());
        assertEquals("{\"user\":\"u-2\"}", links.get(0).getJSONObject("data").getJSONObject("identity_link").toString());
    }

    @Test
    public void customValuesAndDeviceIdentifiersGoWithTheNextPayload() throws Exception
    {
        // All three value types share one custom_values object, in the order registered, and the
        // number and the bool stay typed in the JSON; the empty-named bool is refused.
        measurement.registerCustomStringValue("plan", "pro");
        measurement.registerCustomNumberValue("level", 2.5);
        measurement.registerCustomBoolValue("trial", true);
        measurement.registerCustomBoolValue("", false);
        // Device identifiers go to custom_device_ids, and the one with a null name is refused.
        measurement.registerCustomDeviceIdentifier("store_id", "S-1");
        measurement.registerCustomDeviceIdentifier(null, "S-2");
        // The identity link gives the SDK a payload to send, and the test reads the registered
        // values from its device_parameters.
        measurement.registerIdentityLink("keychainID", "u-1");

        final JSONObject device = server.await("identityLink", 1, 10000).get(0).getJSONObject("data").getJSONObject("device_parameters");
        assertEquals("{\"plan\":\"pro\",\"level\":2.5,\"trial\":true}", device.getJSONObject("custom_values").toString());
        assertEquals("{\"store_id\":\"S-1\"}", device.getJSONObject("custom_device_ids").toString());
        assertLogged("registerCustomValue: invalid name, empty");
        assertLogged("registerCustomDeviceIdentifier: invalid name, null");
    }

    @Test
    public void defaultParametersGoWithTheNextEvent() throws Exception
    {
        // The string, number and bool defaults land in event_parameters in registration order.
        measurement.registerDefaultStringParameter("source", "ad");
        measurement.registerDefaultNumberParameter("cohort", 1.5);
        measurement.registerDefaultBoolParameter("beta", false);
        // A name of 257 characters is one over the 256 named in the logged message, so it is
        // refused and only three parameters are sent.
        measurement.registerDefaultStringParameter(new String(new char[257]).replace('\0', 'x'), "too long");
        measurement.sendWithEvent(EventFactory.create("Open"));

        final JSONObject data = server.await("event", 1, 10000).get(0).getJSONObject("data");
        assertEquals("{\"source\":\"ad\",\"cohort\":1.5,\"beta\":false}", data.getJSONObject("event_parameters").toString());
        assertLogged("registerDefaultParameter: invalid name, longer than 256 characters");
    }

    private static void assertLogged(final String message)
    {
        // Searches every log captured under the SDK's tag for the substring, and uses the message
        // itself as the failure text.
        assertTrue(message, ShadowLog.getLogsForTag("KVA/Base/Measurement").stream().anyMatch(log -> log.msg.contains(message)));
    }
}
