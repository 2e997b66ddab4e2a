/*
 * Checks what the Google modules add to the first install on a test device with neither the Play
 * Store nor Play services. It covers the install referrer's status and attempt count, the missing
 * advertising id and its log line, and the presence of an app set id.
 */
package com.kochava.measurement.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kochava.measurement.base.Measurement;
import com.kochava.measurement.base.ServerTestBase;

import loglevel.LogLevel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleModulesTest extends ServerTestBase
{
    @Test
    public void startGathersReferrerAndAdvertisingIdBeforeTheInstall() throws Exception
    {
        // TRACE is set before start, and the advertising id failure is then looked for under that
        // module's own tag.
        Measurement.getInstance().setLogLevel(LogLevel.TRACE);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");

        // The wait is longer than in the base tests because the referrer and advertising id are
        // gathered before the install is sent.
        final JSONObject data = server.await("install", 1, 15000).get(0).getJSONObject("data");
        // No Play Store here: the referrer library reports the feature unsupported, so one attempt is all.
        final JSONObject referrer = data.getJSONObject("referrer");
        assertEquals("feature_not_supported", referrer.getString("status"));
        assertEquals(1, referrer.getInt("attempt_count"));
        // Because the feature is reported unsupported, no referrer string is sent, only the status
        // and the count.
        assertFalse(referrer.has("referrer"));
        // Nor Play services: no advertising id.
        assertFalse(data.has("adid"));
        assertTrue(ShadowLog.getLogsForTag("KVA/GoogleTracking/AdvertisingId").stream()
                .anyMatch(log -> log.msg.contains("Unable to read the advertising id")));
    }

    @Test
    public void theInstallCarriesTheAppSetId() throws Exception
    {
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        final JSONObject device = server.await("install", 1, 15000).get(0).getJSONObject("data").getJSONObject("device_parameters");
        // Only checks that app_set_id is present and non-empty; getString throws, and so fails the
        // test, if the key is missing.
        assertFalse(device.getString("app_set_id").isEmpty());
    }
}
