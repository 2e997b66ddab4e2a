package app.job;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

public interface RuntimeApi
{
    /** The id of this start of the SDK, sent with each payload. */
    @NonNull
    String getRequestId();

    @NonNull
    Context getContext();

    @NonNull
    Handler getMainThread();
}
