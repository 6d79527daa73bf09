package app.base.core.util;

/**
 * Process-wide switches read at the start of screens. While {@link #blocked} is true, an
 * UpdateActivity only tells the user that updating is blocked and closes.
 */
public final class StartupFlags {
    /**
     * A plain static: it holds for the life of the process and starts out false in a new one.
     */
    public static boolean blocked;

    private StartupFlags() {
    }
}
