/*
 * Bounds a long to a closed range: clamp(15, 0, 10) gives 10; with min above max, min wins.
 */
package app.util;

public final class MathUtil
{
    private MathUtil()
    {
    }

    public static long clamp(final long value, final long min, final long max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
