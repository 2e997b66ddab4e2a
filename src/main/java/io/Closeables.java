/*
 * Closes a Closeable without masking an earlier failure. When a cause is given, a close error is
 * attached to it as a suppressed exception. Without a cause, the close error is rethrown
 * unchanged.
 */
package io;

import java.io.Closeable;

public abstract class Closeables {
    public static final void closeQuietly(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
        } catch (Throwable error) {
            // Any error from close when there is no cause, checked or not, leaves here unchanged.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
