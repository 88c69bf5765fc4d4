package versioninfo;

import kotlin.KotlinVersion;

public final class BuildInfo {
    /**
     * Returns null instead of throwing when the runtime version class cannot be loaded, so callers
     * must handle null.
     */
    public static String getVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError err) {
            // the runtime version class may be missing
            return null;
        }
    }
}
