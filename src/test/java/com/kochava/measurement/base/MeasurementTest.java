/*
 * Tests the measurement singleton's start-up and lifecycle against ServerTestBase's test server. A
 * start fetches one config and sends one install, and a second start is refused. A partner-name
 * start puts that name on config and install. Sleep holds back both requests until it is turned
 * off. Shutdown with data deletion stops the SDK, and the next start then sends an install with a
 * new device id.
 */
package com.kochava.measurement.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import loglevel.LogLevel;
import logging.LoggerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest extends ServerTestBase
{
    @Test
    public void startFetchesConfigAndSendsInstall() throws Exception
    {
        // Set before start; the start must log a line beginning with the SDK version declaration
        // under the SDK's tag.
        Measurement.getInstance().setLogLevel(LogLevel.TRACE);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        assertTrue(Measurement.getInstance().isStarted());
        assertEquals(LogLevel.TRACE, Measurement.getInstance().getLogLevel());
        assertTrue(ShadowLog.getLogsForTag("KVA/Base/Measurement").stream().anyMatch(log -> log.msg.startsWith(BuildConfig.SDK_VERSION_DECLARATION)));

        // received reads only what has already arrived, so the config count is taken after waiting
        // for the install.
        final List<JSONObject> installs = server.await("install", 1, 10000);
        assertEquals(1, server.received("config").size());
        assertEquals(1, installs.size());
        final JSONObject install = installs.get(0);
        assertEquals("kotest-guid", install.getString("kochava_app_id"));
        final JSONObject device = install.getJSONObject("data").getJSONObject("device_parameters");
        assertEquals(context.getPackageName(), device.getString("package"));
        // Only checks that these device keys exist, since their values depend on the Robolectric
        // device.
        assertTrue(device.has("model") && device.has("screen_width") && device.has("sdk_version"));

        // A second start with another guid is only logged as already started, and the config count
        // stays at one.
        Measurement.getInstance().startWithAppGuid(context, "other-guid");
        assertTrue(ShadowLog.getLogsForTag("KVA/Base/Measurement").stream().anyMatch(log -> log.msg.contains("already started")));
        assertEquals(1, server.received("config").size());
    }

    @Test
    public void partnerNameGoesWithThePayloads() throws Exception
    {
        Measurement.getInstance().startWithPartnerName(context, "inkpartner-9");
        // The partner name sits at the top level of both the install and the config request.
        assertEquals("inkpartner-9", server.await("install", 1, 10000).get(0).getString("partner_name"));
        assertEquals("inkpartner-9", server.received("config").get(0).getString("partner_name"));
    }

    @Test
    public void sleepHoldsTheConfigRequestAndTheInstallUntilWoken() throws Exception
    {
        Measurement.getInstance().setSleep(true);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        // Each wait of 1000 must come back empty while asleep; waking then lets config and install
        // through.
        assertTrue(server.await("config", 1, 1000).isEmpty());
        assertTrue(server.await("install", 1, 1000).isEmpty());
        Measurement.getInstance().setSleep(false);
        assertEquals(1, server.await("config", 1, 10000).size());
        assertEquals(1, server.await("install", 1, 10000).size());
    }

    @Test
    public void shutdownWithDeleteDataStopsAndMakesTheNextStartANewInstall() throws Exception
    {
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        // The first install's device id is kept to show that the next start uses a different one.
        final String firstDevice = server.await("install", 1, 10000).get(0).getJSONObject("data").getString("kochava_device_id");

        // Shutdown with data deletion stops the SDK and puts the shared logger back to its default
        // level.
        Measurement.getInstance().shutdown(context, true);
        assertFalse(Measurement.getInstance().isStarted());
        assertEquals(LoggerFactory.DEFAULT_LEVEL, LoggerFactory.getInstance().getLogLevel());

        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        // The server keeps both installs from this test, so two are expected, and the second has a
        // different device id.
        final List<JSONObject> installs = server.await("install", 2, 10000);
        assertEquals(2, installs.size());
        assertNotEquals(firstDevice, installs.get(1).getJSONObject("data").getString("kochava_device_id"));
    }
}
