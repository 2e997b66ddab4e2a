// Stand-in for the attribution SDK's servers (Kochava's config, payload and attribution hosts,
// which can't be had here): a small HTTP server on 127.0.0.1 at a free port. Point the SDK at it
// with the system property "kochava.server" set to url() (see app.consent.InstallDataType).
// It stores every config request and answers it with a config, stores each install, update, session, event,
// identity-link and click payload it gets, and answers the attribution request from the stored
// install and clicks of the asking device.
package com.kochava.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KochavaServer
{
    private static final List<String> STORED = Arrays.asList(
            "install", "update", "session_begin", "session_end", "event", "identityLink", "click");

    private final HttpServer server;
    private final List<JSONObject> payloads = new ArrayList<>();
    private int installCount = 0;

    public KochavaServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The stored payloads of one kind ("install", "event", ...), oldest first. */
    public synchronized List<JSONObject> received(final String kind)
    {
        final List<JSONObject> result = new ArrayList<>();
        for (final JSONObject payload : payloads) {
            if (kind.equals(payload.optString("action"))) {
                result.add(payload);
            }
        }
        return result;
    }

    /** Waits up to the timeout until the given number of payloads of the kind are stored. */
    public synchronized List<JSONObject> await(final String kind, final int count, final long timeoutMillis) throws InterruptedException
    {
        // Counted in steps of wait(): under Robolectric the clock that System.currentTimeMillis reads may jump.
        for (long waited = 0; received(kind).size() < count && waited < timeoutMillis; waited += 50) {
            wait(50);
        }
        return received(kind);
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        final String kind = path.substring(path.lastIndexOf('/') + 1);
        try {
            final String text = read(exchange.getRequestBody());
            final JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            if ("config".equals(kind)) {
                store(kind, body);
                reply(exchange, 200, config());
            } else if ("get_attribution".equals(kind)) {
                reply(exchange, 200, attribution(body.optJSONObject("data")));
            } else if (STORED.contains(kind)) {
                reply(exchange, 200, store(kind, body));
            } else {
                reply(exchange, 404, new JSONObject());
            }
        } catch (final JSONException e) {
            reply(exchange, 400, new JSONObject());
        }
    }

    private static JSONObject config() throws JSONException
    {
        return new JSONObject()
                .put("sessions", new JSONObject().put("enabled", true))
                .put("updates", new JSONObject().put("enabled", true))
                .put("attribution", new JSONObject().put("enabled", true))
                .put("network", new JSONObject().put("retry_waits_millis", new org.json.JSONArray().put(200).put(500)));
    }

    private synchronized JSONObject store(final String kind, final JSONObject body) throws JSONException
    {
        body.put("action", kind);
        payloads.add(body);
        notifyAll();
        final JSONObject answer = new JSONObject();
        if ("install".equals(kind)) {
            answer.put("install_id", "KI" + (++installCount));
        }
        return answer;
    }

    /** Attribution for the device: organic, or from its last click; first install if it sent one install. */
    private synchronized JSONObject attribution(final JSONObject data) throws JSONException
    {
        final String deviceId = data == null ? "" : data.optString("kochava_device_id");
        int installs = 0;
        for (final JSONObject install : received("install")) {
            final JSONObject installData = install.optJSONObject("data");
            if (installData != null && deviceId.equals(installData.optString("kochava_device_id"))) {
                installs++;
            }
        }
        final JSONObject attribution = new JSONObject().put("attributed", false).put("network", "organic");
        final List<JSONObject> clicks = received("click");
        if (installs > 0 && !clicks.isEmpty()) {
            final JSONObject click = clicks.get(clicks.size() - 1);
            attribution.put("attributed", true).put("network", "click").put("click", click);
        }
        return new JSONObject().put("attribution", attribution).put("first_install", installs == 1);
    }

    private static void reply(final HttpExchange exchange, final int status, final JSONObject body) throws IOException
    {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
