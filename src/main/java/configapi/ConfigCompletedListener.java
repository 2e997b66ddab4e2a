/*
 * Receives the SDK config, posted on the main thread.
 */
package configapi;

import androidx.annotation.NonNull;

import app.config.SdkConfig;

public interface ConfigCompletedListener
{
    void onConfigCompleted(@NonNull SdkConfig config);
}
