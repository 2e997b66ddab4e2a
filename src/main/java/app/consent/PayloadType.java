package app.consent;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.kochava.measurement.base.BuildConfig;

/**
 * The kinds of payload the SDK sends, each with its key and default endpoint. When the system
 * property {@value #SERVER_PROPERTY} holds a base URL, every endpoint is that URL plus the key as
 * path (the way runs and tests point the SDK at a local server).
 */
public enum PayloadType implements PayloadEndpoint
{
    Init("config", BuildConfig.URL_CONFIG),
    Install("install", BuildConfig.URL_INSTALL),
    Update("update", BuildConfig.URL_UPDATE),
    IdentityLink("identityLink", BuildConfig.URL_IDENTITY_LINK),
    Event("event", BuildConfig.URL_EVENT),
    SessionBegin("session_begin", BuildConfig.URL_SESSION_BEGIN),
    SessionEnd("session_end", BuildConfig.URL_SESSION_END),
    Click("click", ""),
    GetAttribution("get_attribution", BuildConfig.URL_GET_ATTRIBUTION),
    Smartlink("smartlink", BuildConfig.URL_SMARTLINK);

    public static final String SERVER_PROPERTY = "kochava.server";

    @NonNull private final String key;
    @NonNull private final String url;

    PayloadType(@NonNull final String key, @NonNull final String url)
    {
        this.key = key;
        this.url = url;
    }

    @NonNull
    @Override
    public String getKey()
    {
        return key;
    }

    /** Empty for a kind without an endpoint of its own (clicks go where their link says). */
    @NonNull
    @Override
    public Uri getUri()
    {
        if (url.isEmpty()) {
            return Uri.EMPTY;
        }
        final String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            return Uri.parse(server).buildUpon().appendPath(key).build();
        }
        return Uri.parse(url);
    }

    @NonNull
    public static PayloadType fromKey(@NonNull final String key)
    {
        for (final PayloadType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return Event;
    }
}
