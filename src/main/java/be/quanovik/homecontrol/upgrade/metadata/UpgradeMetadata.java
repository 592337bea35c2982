/*
 * Holds one version's upgrade metadata as plain fields named like the JSON keys in the example
 * below, and exposes them through read-only getters. Only the release type is converted on the way
 * out; the minimum versions are handed back as raw strings.
 */
package be.quanovik.homecontrol.upgrade.metadata;

/**
 * The metadata of one version (UpgradeConstants.METADATA_FILE in the version's directory), parsed
 * from JSON such as:
 * <pre>
 * {"version": "2.1.0", "osUri": "update.zip", "force": false, "silent": false, "relType": "rel",
 *  "nhcApiMinVersion": "1.10", "vdsMinVersion": "3.0", "gatewayAmpMin": "1.2"}
 * </pre>
 * The minimum versions and the release type are optional: a missing one is not checked.
 */
public class UpgradeMetadata {

    /**
     * Release type of a version: a release, or anything else (test builds).
     */
    public enum ReleaseType {
        /**
         * getRelType matches the text "rel" against this constant's name, so renaming rel changes
         * which metadata counts as a release.
         */
        rel, other
    }

    protected String version;
    protected String osUri;
    protected boolean force;
    protected boolean silent;
    /**
     * Kept as the raw JSON text; getRelType turns it into a ReleaseType.
     */
    protected String relType;
    protected String nhcApiMinVersion;
    protected String vdsMinVersion;
    protected String gatewayAmpMin;

    /**
     * @return the app version (versionName) that the image installs
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the image's file name, relative to the version's directory
     */
    public String getOsUri() {
        return osUri;
    }

    /**
     * @return true when the upgrade is offered without the user asking for it
     */
    public boolean isForce() {
        return force;
    }

    /**
     * @return true when a forced upgrade is installed without asking the user
     */
    public boolean isSilent() {
        return silent;
    }

    public ReleaseType getRelType() {
        // A missing relType gives null rather than other, so callers can tell "not set" apart from
        // "not a release".
        if (relType == null) {
            return null;
        }
        // The match is exact and case-sensitive: "rel" gives rel, while "Rel" or "release" give
        // other.
        return ReleaseType.rel.name().equals(relType) ? ReleaseType.rel : ReleaseType.other;
    }

    public String getNhcApiMinVersion() {
        return nhcApiMinVersion;
    }

    public String getVdsMinVersion() {
        return vdsMinVersion;
    }

    /**
     * @return the lowest gateway version, without the gateway's "R" prefix
     */
    public String getGatewayAmpMin() {
        return gatewayAmpMin;
    }
}
