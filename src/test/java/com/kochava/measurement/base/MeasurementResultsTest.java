/*
 * Tests the measurement singleton's consent, privacy profile, deeplink and retrieve calls from
 * start to finish against ServerTestBase's test server. Listener results are caught in
 * AtomicReferences, and await polls the main looper until one is set. Payloads are read through
 * the server's await and received methods. Filling server.extraConfig before start shapes the
 * config the SDK fetches, which is how tests turn on privacy settings or reroute Smartlink
 * queries.
 */
package com.kochava.measurement.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.attribution.InstallAttribution;
import app.config.SdkConfig;
import app.deeplinkdata.DeeplinkData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/** Consent, privacy profiles, deeplinks and the retrieve calls, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementResultsTest extends ServerTestBase
{
    /** Waits for a listener's answer, letting the main thread deliver it. */
    private static <T> T await(final AtomicReference<T> answer) throws InterruptedException
    {
        // Runs up to 300 rounds of draining the main looper and sleeping 50 ms, which is about 15
        // s in all; on timeout it returns null, and the caller's dereference then fails the test.
        for (int i = 0; i < 300 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answer.get();
    }

    private JSONObject installData(final int count) throws Exception
    {
        // count is the number of installs expected so far, and the last one is returned:
        // installData(2) after a restart gives the second install.
        return server.await("install", count, 10000).get(count - 1).getJSONObject("data");
    }

    @Test
    public void consentAndLatReachTheInstall() throws Exception
    {
        // Turns on both privacy flags in the served config, so the first install reports consent
        // as required.
        server.extraConfig.put("settings", new JSONObject().put("privacy", new JSONObject().put("gdpr_applies", true).put("ccpa_applies", true)));
        // Consent and LAT are set before start, so the first install already carries them: _gdpr
        // false and _alat true in primary_params.
        Measurement.getInstance().setIntelligentConsentGranted(true);
        Measurement.getInstance().setLatEnabled(true);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        JSONObject data = installData(1);
        assertTrue(data.getJSONObject("consent").getBoolean("required"));
        assertTrue(data.getJSONObject("consent").has("time"));
        assertFalse(data.getJSONObject("primary_params").getBoolean("_gdpr"));
        assertTrue(data.getJSONObject("primary_params").getBoolean("_alat"));

        // Shutting down with data deletion and starting again gives a second install; LAT is not
        // set again here, and that install reports _alat false.
        Measurement.getInstance().shutdown(context, true);
        Measurement.getInstance().setIntelligentConsentGranted(false);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        data = installData(2);
        // With consent withdrawn, the consent object has no time and _gdpr is true.
        assertFalse(data.getJSONObject("consent").has("time"));
        assertTrue(data.getJSONObject("primary_params").getBoolean("_gdpr"));
        assertFalse(data.getJSONObject("primary_params").getBoolean("_alat"));
    }

    @Test
    public void anEnabledPrivacyProfileHoldsBackItsKeys() throws Exception
    {
        // Two profiles are registered but only noModel is enabled, so model and screen_width are
        // held back while package, listed only by the disabled profile, is still sent.
        Measurement.getInstance().registerPrivacyProfile("noModel", new String[]{"model", "screen_width"});
        Measurement.getInstance().registerPrivacyProfile("noPackage", new String[]{"package"});
        Measurement.getInstance().setPrivacyProfileEnabled("noModel", true);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        final JSONObject device = installData(1).getJSONObject("device_parameters");
        assertFalse(device.has("model") || device.has("screen_width"));
        assertEquals(context.getPackageName(), device.getString("package"));
    }

    @Test
    public void deeplinksAreUnwrappedAndResolvedBySmartlink() throws Exception
    {
        final String smartlink = server.createSmartlink("fennodor://offer");
        // The host registered as a wrapper domain is the one the /wrap URL below is expected to be
        // on, so that URL is unwrapped to the Smartlink in its url parameter.
        Measurement.getInstance().registerDeeplinkWrapperDomain("127.0.0.1");
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        // The install's device id is kept so it can be compared with the click record.
        final String deviceId = installData(1).getString("kochava_device_id");

        final AtomicReference<DeeplinkData> plain = new AtomicReference<>();
        // A link that is neither wrapped nor a Smartlink comes back unchanged as the path.
        Measurement.getInstance().processDeeplinkWithDefaultTimeout("fennodor://home?x=1", plain::set);
        assertEquals("fennodor://home?x=1", await(plain).getPath());

        final AtomicReference<DeeplinkData> wrapped = new AtomicReference<>();
        // The Smartlink is URL-encoded into the url parameter; 5 is the timeout argument that the
        // default-timeout call above leaves out.
        Measurement.getInstance().processDeeplink(server.url() + "/wrap?url=" + URLEncoder.encode(smartlink, "UTF-8"), 5, wrapped::set);
        assertEquals("fennodor://offer", await(wrapped).getPath());
        // Resolving the Smartlink also records a click on the server that names the link and the
        // install's device id.
        final JSONObject click = server.await("click", 1, 10000).get(0);
        assertEquals(smartlink, click.getString("link"));
        assertEquals(deviceId, click.getString("device_id"));
    }

    @Test
    public void aRetriedSmartlinkQueryStillNamesTheUnwrappedLink() throws Exception
    {
        // The first Smartlink url answers 404, so the query is retried at once on the second.
        server.extraConfig.put("urls", new JSONObject().put("primary", new JSONArray().put(new JSONObject().put("id", "smartlink")
                .put("urls", new JSONArray().put(server.url() + "/down?kva_host=down").put(server.url() + "/smartlink?kva_host=up")))));
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        final String wrapped = server.url() + "/wrap?kva_unwrap=true&url=" + URLEncoder.encode("fennodor://home", "UTF-8");
        final AtomicReference<DeeplinkData> result = new AtomicReference<>();
        Measurement.getInstance().processDeeplink(wrapped, 5, result::set);
        assertEquals("fennodor://home", await(result).getPath());
        // The Smartlink query that succeeded, on the second url, names the original wrapped URL in
        // original_path, not the unwrapped one.
        assertEquals(wrapped, server.received("smartlink").get(0).getString("original_path"));
    }

    @Test
    public void aDeferredDeeplinkComesWithTheInstallAttribution() throws Exception
    {
        final String smartlink = server.createSmartlink("fennodor://gift");
        // The user clicks the Smartlink before installing.
        new URL(server.url() + "/click?link=" + URLEncoder.encode(smartlink, "UTF-8")).openStream().close();
        // The prefetch augmentation is registered before start, and its campaign key must appear
        // under deeplink_prefetch in the get_attribution payload.
        Measurement.getInstance().augmentDeferredDeeplinkPrefetch("campaign", "spring");
        final AtomicReference<DeeplinkData> deferred = new AtomicReference<>();
        // An empty path with a timeout of 10 asks for the deferred deeplink; it is answered with
        // the clicked Smartlink's target once start fetches attribution.
        Measurement.getInstance().processDeeplink("", 10, deferred::set);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");

        assertEquals("fennodor://gift", await(deferred).getPath());
        assertEquals("spring", server.received("get_attribution").get(0).getJSONObject("data")
                .getJSONObject("deeplink_prefetch").getString("campaign"));
    }

    @Test
    public void attributionDeviceIdAndConfigComeFromTheServer() throws Exception
    {
        final AtomicReference<SdkConfig> config = new AtomicReference<>();
        // The handler is set before start so it receives the config fetched during that start.
        Measurement.getInstance().setConfigCompletedHandler(config::set);
        Measurement.getInstance().startWithAppGuid(context, "kotest-guid");
        final AtomicReference<InstallAttribution> attribution = new AtomicReference<>();
        Measurement.getInstance().retrieveInstallAttribution(attribution::set);
        final AtomicReference<String> deviceId = new AtomicReference<>();
        Measurement.getInstance().retrieveDeviceId(deviceId::set);

        // The config passed to the handler must have sessions enabled.
        assertTrue(await(config).toJson().getMap("sessions", true).getBoolean("enabled", false));
        // A fresh install with no click comes back as an available, first-install attribution with
        // network organic.
        assertTrue(await(attribution).isAvailable() && await(attribution).isFirstInstall());
        assertEquals("organic", attribution.get().getAttribution().getString("network", null));
        // The retrieved device id must match the device id sent in the install payload.
        assertEquals(installData(1).getString("kochava_device_id"), await(deviceId));
    }
}
