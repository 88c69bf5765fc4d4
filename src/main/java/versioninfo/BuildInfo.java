package versioninfo;

import runtime.RuntimeVersion;

public final class BuildInfo {
    /**
     * Returns null instead of throwing when the runtime version class cannot be loaded, so callers
     * must handle null.
     */
    public static String getVersion() {
        try {
            return RuntimeVersion.CURRENT.toString();
        } catch (NoClassDefFoundError err) {
            // the runtime version class may be missing
            return null;
        }
    }
}
