package wrapper.dispatch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.measurement.base.BuildConfig;

import json.JsonFactory;
import json.JsonMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's version, build date and the wrapper (SDK of another platform) it runs under, if any.
 */
public final class SdkInfo
{
    @Nullable private String wrapperName;
    @Nullable private String wrapperVersion;
    @Nullable private String wrapperBuildDate;

    @NonNull
    public String getVersion()
    {
        return BuildConfig.SDK_VERSION;
    }

    /** The build time as an ISO 8601 UTC date. */
    @NonNull
    public String getBuildDate()
    {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(BuildConfig.SDK_BUILD_TIME_MILLIS));
    }

    public synchronized void setWrapperName(@Nullable final String name)
    {
        wrapperName = name;
    }

    public synchronized void setWrapperVersion(@Nullable final String version)
    {
        wrapperVersion = version;
    }

    public synchronized void setWrapperBuildDate(@Nullable final String buildDate)
    {
        wrapperBuildDate = buildDate;
    }

    /** {name, version, build_date} of the wrapper, or null when none was named. */
    @Nullable
    public synchronized JsonMap getWrapper()
    {
        if (wrapperName == null) {
            return null;
        }
        final JsonMap wrapper = JsonFactory.create();
        wrapper.setString("name", wrapperName);
        wrapper.setString("version", wrapperVersion);
        wrapper.setString("build_date", wrapperBuildDate);
        return wrapper;
    }

    public synchronized void reset()
    {
        wrapperName = null;
        wrapperVersion = null;
        wrapperBuildDate = null;
    }
}
