// Stand-in for the attribution SDK's servers (Kochava's config, payload and attribution hosts,
// which can't be had here): a small HTTP server on 127.0.0.1 at a free port. Point the SDK at it
// with the system property "kochava.server" set to url() (see app.consent.PayloadType).
// It stores every config request and answers it with a config (plus what a test puts in
// extraConfig: privacy settings, url records ...), stores each install, update, session, event,
// identity-link, click, attribution and smartlink request it gets, and answers the attribution
// request from the stored install and the click before it. It is also the Smartlink host (the
// code names smart.link): createSmartlink makes a link, the smartlink request resolves a path to
// its destination and click url, and a click (/click?link=url) counts for that link.
// /wrap?url=X stands in for a link-wrapping host: it redirects to X.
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
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class KochavaServer
{
    private static final List<String> STORED = Arrays.asList(
            "install", "update", "session_begin", "session_end", "event", "identityLink");

    private final HttpServer server;
    private final List<JSONObject> payloads = new ArrayList<>();
    private int installCount = 0;
    /** Smartlink url → destination. */
    private final Map<String, String> smartlinks = new HashMap<>();
    /** Keys added to the config answer. */
    public final JSONObject extraConfig = new JSONObject();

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

    /** A Smartlink (as made in the dashboard) leading to the destination; its url. */
    public synchronized String createSmartlink(final String destination)
    {
        final String link = "https://smart.link/l" + (smartlinks.size() + 1);
        smartlinks.put(link, destination);
        return link;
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
            final URI uri = exchange.getRequestURI();
            if ("config".equals(kind)) {
                store(kind, body);
                final JSONObject config = config();
                for (final Iterator<String> keys = extraConfig.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    config.put(key, extraConfig.get(key));
                }
                reply(exchange, 200, config);
            } else if ("get_attribution".equals(kind)) {
                store(kind, body);
                reply(exchange, 200, attribution(body.optJSONObject("data")));
            } else if ("smartlink".equals(kind)) {
                store(kind, body.put("path", query(uri, "path")).put("original_path", query(uri, "original_path")));
                reply(exchange, 200, smartlink(query(uri, "path")));
            } else if ("wrap".equals(kind)) {
                exchange.getResponseHeaders().set("Location", query(uri, "url"));
                reply(exchange, 302, new JSONObject());
            } else if ("click".equals(kind)) {
                reply(exchange, 200, store(kind, body.put("link", query(uri, "link")).put("device_id", query(uri, "device_id"))));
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

    /** The destination and click url of a Smartlink path; nothing for any other path. */
    private synchronized JSONObject smartlink(final String path) throws JSONException, IOException
    {
        final String destination = smartlinks.get(path);
        if (destination == null) {
            return new JSONObject();
        }
        return new JSONObject().put("deeplink", new JSONObject().put("destination", destination))
                .put("app_link", new JSONObject().put("click_url", url() + "/click?link=" + URLEncoder.encode(path, "UTF-8") + "&device_id={device_id}"));
    }

    /**
     * Attribution for the device: organic, or from the last click before its first install (with
     * the clicked Smartlink's destination as deferred deeplink); first install if it sent one install.
     */
    private synchronized JSONObject attribution(final JSONObject data) throws JSONException
    {
        final String deviceId = data == null ? "" : data.optString("kochava_device_id");
        int installs = 0;
        JSONObject click = null;
        JSONObject lastClick = null;
        for (final JSONObject payload : payloads) {
            final JSONObject payloadData = payload.optJSONObject("data");
            if ("click".equals(payload.optString("action"))) {
                lastClick = payload;
            } else if ("install".equals(payload.optString("action")) && payloadData != null
                    && deviceId.equals(payloadData.optString("kochava_device_id")) && installs++ == 0) {
                click = lastClick;
            }
        }
        final JSONObject attribution = new JSONObject().put("attributed", false).put("network", "organic");
        if (click != null) {
            attribution.put("attributed", true).put("network", "click").put("click", click);
            final String destination = smartlinks.get(click.optString("link"));
            if (destination != null) {
                attribution.put("deferred_deeplink", new JSONObject().put("destination", destination));
            }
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

    private static String query(final URI uri, final String name) throws IOException
    {
        final String query = uri.getRawQuery();
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            final int split = pair.indexOf('=');
            if (split > 0 && pair.substring(0, split).equals(name)) {
                return URLDecoder.decode(pair.substring(split + 1), "UTF-8");
            }
        }
        return "";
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
