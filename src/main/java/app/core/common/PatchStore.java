package app.core.common;

import lib.json.model.JsonObjectWrapper;

/**
 * The "patches" section of the last loaded issues.json (null when it has none).
 */
public final class PatchStore {
    /**
     * Static and unsynchronized: readers see whatever was last assigned, possibly null.
     */
    public static JsonObjectWrapper patches;

    private PatchStore() {
    }
}
