package app.payload;

/**
 * A store of the profile: loaded from its storage, and wiped on a reset.
 */
public interface Resettable
{
    void load();

    void setReset(boolean isReset);
}
