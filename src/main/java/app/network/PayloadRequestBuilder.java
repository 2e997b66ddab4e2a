/*
 * Sends one HTTP request with HttpURLConnection and turns the answer into a PayloadResult. Callers
 * set options with setRedirects and setBody before execute. execute calls send once, then again
 * while the policy agrees, and each send opens and disconnects its own connection. A body makes
 * the request a POST; without one it stays a GET.
 */
package app.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;
import json.ParamValue;
import util.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request: a GET, or a POST of a JSON body. A 2xx answer succeeds; with redirects off, so
 * does a 3xx, whose target is given under "location".
 */
public final class PayloadRequestBuilder
{
    /** Decides whether a failed attempt is tried again (the flag is true for a server or transport error). */
    public interface RetryPolicy
    {
        @NonNull
        PayloadResponse build(int attempts, boolean transientError, @Nullable ParamValue retryBackoff);
    }

    /**
     * Used as both the connect timeout and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    @NonNull private final Uri uri;
    private boolean redirects = true;
    @Nullable private JsonMap body;

    PayloadRequestBuilder(@NonNull final Uri uri)
    {
        this.uri = uri;
    }

    @NonNull
    public PayloadRequestBuilder setRedirects(final boolean redirects)
    {
        this.redirects = redirects;
        return this;
    }

    @NonNull
    public PayloadRequestBuilder setBody(@Nullable final JsonMap body)
    {
        this.body = body;
        return this;
    }

    /** Tries up to the given number of times while the policy allows. */
    @NonNull
    public PayloadResult execute(final int attempts, @NonNull final RetryPolicy policy)
    {
        PayloadResult result = send();
        // attempts counts sends. With 3, the loop runs for attempts 1 and 2, so at most three
        // sends are made; with 0 or 1, only the first send is made. The loop ends early once a
        // send succeeds.
        for (int attempt = 1; attempt < attempts && !result.isSuccess(); attempt++) {
            // Status 0 marks a send that threw before any response, so it is treated as transient
            // like 5xx; 429 and other 4xx statuses are not.
            final boolean transientError = result.getStatusCode() == 0 || result.getStatusCode() >= 500;
            // The policy gets the number of sends so far and the flag, and only its retry field
            // decides; the result's own retry flag is not read here.
            if (!policy.build(attempt, transientError, null).retry) {
                break;
            }
            result = send();
        }
        return result;
    }

    @NonNull
    private PayloadResult send()
    {
        final long start = TimeFormat.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setInstanceFollowRedirects(redirects);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            // For error statuses the body is read from the error stream, which may be null, and
            // null is then passed to the parser.
            final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final JsonMap data = JsonFactory.parseMap(in == null ? null : read(in), true);
            final String location = connection.getHeaderField("Location");
            if (location != null) {
                // The Location header goes into the parsed body, so a caller can follow a redirect
                // itself when redirects are off.
                data.setString("location", location);
            }
            final boolean success = (status >= 200 && status < 300) || (!redirects && status >= 300 && status < 400);
            // Only 429 and 5xx failures may be retried, and the retry delay is always 0 here.
            final boolean retry = !success && (status >= 500 || status == 429);
            return new PayloadResult(success, start, TimeFormat.currentTimeMillis() - start, retry, 0L, data, status);
        } catch (final Exception e) {
            // Any exception, such as a timeout or a malformed URL, becomes a retryable failure
            // with status 0 and an empty map.
            return new PayloadResult(false, start, TimeFormat.currentTimeMillis() - start, true, 0L, JsonFactory.create(), 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    private static String read(@NonNull final InputStream in) throws java.io.IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        // Copies 4096-byte chunks until read returns no bytes, then decodes everything at once as
        // UTF-8 so characters split across chunks stay whole.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
