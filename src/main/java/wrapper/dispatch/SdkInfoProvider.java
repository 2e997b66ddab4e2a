/*
 * Holds one SdkInfo for the whole process, created at class load, so wrapper details set once
 * reach every caller.
 */
package wrapper.dispatch;

import androidx.annotation.NonNull;

public final class SdkInfoProvider
{
    private static final SdkInfo instance = new SdkInfo();

    private SdkInfoProvider()
    {
    }

    @NonNull
    public static SdkInfo get()
    {
        return instance;
    }
}
