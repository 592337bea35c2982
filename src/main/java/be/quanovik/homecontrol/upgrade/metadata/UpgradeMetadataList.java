/*
 * Holds the update server's version list as parsed from JSON, and picks out the entry that the
 * latest field names, which holds the directory to fetch that version from.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import java.util.List;

/**
 * The list of published versions on the update server (UpgradeConstants.METADATA_LIST_FILE),
 * parsed from JSON such as:
 * <pre>
 * {"latest": "2.1.0", "versions": [{"version": "2.0.3", "dir": "2.0.3/"}, {"version": "2.1.0", "dir": "2.1.0/"}]}
 * </pre>
 */
public class UpgradeMetadataList {

    protected String latest;
    protected List<Version> versions;

    /**
     * @return the entry that "latest" names, or null when there is none
     */
    public Version getLatestUpgradeVersion() {
        // Both fields come from JSON and may be absent, so either one being null means there is no
        // latest entry.
        if (latest == null || versions == null) {
            return null;
        }
        for (Version version : versions) {
            // Null entries and entries without a dir are skipped. If the latest version is listed
            // more than once, the first entry with a dir wins. In the example above, latest
            // "2.1.0" returns the second entry.
            if (version != null && latest.equals(version.version) && version.dir != null) {
                return version;
            }
        }
        return null;
    }

    /**
     * False both for a missing list and for an empty one.
     */
    boolean hasVersions() {
        return versions != null && !versions.isEmpty();
    }

    /**
     * A published version and the directory, relative to the server's base, that holds its
     * metadata and image.
     */
    public static class Version {
        protected String version;
        protected String dir;

        /**
         * @return the directory, ending in "/"
         */
        public String getDir() {
            return dir;
        }
    }
}
