package instance.holder;

import core.CoreFactory;
import core.MeasurementCore;

/**
 * Lazily creates and holds the shared instance of the SDK core.
 */
public abstract class SharedInstanceHolder {
    public static volatile MeasurementCore instance;

    public static final Object lock = new Object();

    /**
     * The null check is repeated inside the lock so that concurrent first callers create only one
     * core.
     */
    public static MeasurementCore getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = CoreFactory.create();
                }
            }
        }

        return instance;
    }
}
