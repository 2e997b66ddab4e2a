package com.kochava.measurement.base.modules.internal;

import androidx.annotation.Nullable;

/**
 * A module a controller attaches to (a controller) or detaches from (null).
 */
public interface ModuleApi<T>
{
    void setController(@Nullable T controller);
}
