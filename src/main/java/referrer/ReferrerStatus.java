package referrer;

import androidx.annotation.NonNull;

/**
 * How an attempt to read the Play install referrer ended; the key is what payloads carry.
 */
public enum ReferrerStatus
{
    Ok("ok"),
    FeatureNotSupported("feature_not_supported"),
    ServiceUnavailable("service_unavailable"),
    DeveloperError("developer_error"),
    PermissionError("permission_error"),
    ServiceDisconnected("service_disconnected"),
    OtherError("other_error"),
    MissingDependency("missing_dependency"),
    NoData("no_data"),
    TimedOut("timed_out");

    @NonNull public final String key;

    ReferrerStatus(@NonNull final String key)
    {
        this.key = key;
    }
}
