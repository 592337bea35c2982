package be.quanovik.homecontrol.upgrade;

import java.util.Arrays;
import java.util.List;

/**
 * Each status has a message from getMessage: its constant name by default, or a shared
 * StringErrorValues code when overridden.
 */
public enum UpgradeStatus {

    GENERAL_NO_INTERNET,
    GENERAL_NO_UPDATE_AVAILABLE,

    /**
     * No certificate available for the metadata.
     */
    METADATA_NO_CERTIFICATE,
    
    /**
     * Metadata verification failed
     */
    METADATA_VERIFICATION_ERROR,

    /*************************
     * Upgrade resources download fails
     */
    
    /**
     * Resource download failed. Reason: socket exception.
     */
    METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION {
        @Override
        public String getMessage() {
            // All four metadata download failures share ERR_URI_NOT_AVAIL, so the message alone
            // cannot tell socket errors, timeouts and unknown hosts apart.
            return StringErrorValues.ERR_URI_NOT_AVAIL;
        }
    },
    
    /**
     * Resource download failed. Reason: socket timeout.
     */
    METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_URI_NOT_AVAIL;
        }
    },
    
    /**
     * Resource download failed. Reason: unknown host
     */
    METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_URI_NOT_AVAIL;
        }
    },
    
    /**
     * Resource download failed. Reason: unknown error
     */
    METADATA_DOWNLOAD_FAILED {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_URI_NOT_AVAIL;
        }
    },

    /**
     * Metadata decryption failed
     */
    METADATA_DECRYPTION_FAILED {
        @Override
        public String getMessage() {
            // Shares ERR_REMOTE_CERT_FAILED with the signature download and server certificate
            // failures.
            return StringErrorValues.ERR_REMOTE_CERT_FAILED;
        }
    },

    METADATA_PARSING_FAILED, // metadata invalid structure
    METADATA_DOWNLOADED, // metadata downloaded
    METADATA_VERIFIED, // metadata sucessfully validated

    /**
     * Metadata has an invalid checksum
     */
    METADATA_INVALID_CHECKSUM {
        @Override
        public String getMessage() {
            // Checksum failures of metadata, the metadata list and the image signature all map to
            // ERR_DOWNLOAD_FAILED_CHECKSUM.
            return StringErrorValues.ERR_DOWNLOAD_FAILED_CHECKSUM;
        }
    },

    /**
     * Metadata is checked properly, but no update is available.
     */
    METADATA_VERIFIED_NO_UPDATE_AVAILABLE,

    /**
     * Upgrade image downloaded
     */
    IMAGE_DOWNLOADED,

    /**
     * The verification of the upgrade image failed.
     */
    IMAGE_VERIFICATION_ERROR {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_VERIFYPACKAGE_FAILED;
        }
    },

    /**
     * Applying the upgrade image fails
     */
    IMAGE_APPLYING_ERROR,

    /**
     * Upgrade image could not be copied
     */
    IMAGE_COPY_ERROR,

    /**
     * The downloading of the upgrade image fails
     */
    IMAGE_DOWNLOADED_ERROR {
        @Override
        public String getMessage() {
            // Both image download failure statuses report ERR_DOWNLOAD_FAILED.
            return StringErrorValues.ERR_DOWNLOAD_FAILED;
        }
    },

    /**
     * The verification progress of the upgrade image
     */
    IMAGE_VERIFICATION_PROGRESS,

    /**
     * Progress of the downloaded of the upgrade image.
     */
    IMAGE_DOWNLOAD_PROGRESS,

    /**
     * The copying process of upgrade image is finished.
     */
    IMAGE_COPY_FINISHED,

    /**
     * The copying process of upgrade image has started.
     */
    IMAGE_COPY_STARTED,

    /**
     * The downloading of the upgrade image fails
     */
    IMAGE_DOWNLOAD_FAILED {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_DOWNLOAD_FAILED;
        }
    },

    /**
     * The verification of the upgrade image was a success.
     */
    IMAGE_VERIFICATION_FINISHED,

    /**
     * The downloading of the digital signature of the upgrade image fails
     */
    IMAGE_SIGNATURE_DOWNLOAD_FAILED {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_REMOTE_CERT_FAILED;
        }
    },

    /**
     * The digital signature check of the downloaded upgrade image failed.
     */
    IMAGE_SIGNATURE_CHECK_FAILED {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_DOWNLOAD_FAILED_CHECKSUM;
        }
    },

    /**
     * The digital signature check of the downloaded upgrade image has succeeded.
     */
    IMAGE_SIGNATURE_CHECK_OK,

    /**
     * The digital signature check of the downloaded upgrade image is started.
     */
    IMAGE_SIGNATURE_CHECK_STARTED,

    /*************
     * Metadata list.
     */
    
    METADATA_LIST_NULL, // downloaded metadata list is null
    METADATA_LIST_VERSIONS_EMPTY, // metadata list has empty version list
    /**
     * UpgradeScheduler broadcasts this when the list has no latest upgrade version, and no
     * metadata download is started.
     */
    METADATA_LIST_NO_LATEST_DIR, // metadata list has no latest upgrade version
    METADATA_LIST_PARSING_FAILED, // metadata list parsing error
    
    /**
     * List metadata downloaded has invalid checksum
     */
    METADATA_LIST_INVALID_CHECKSUM {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_DOWNLOAD_FAILED_CHECKSUM;
        }
    },

    /************************
     *  GUI specific actions
     ************************/
    
    /**
     * Not started or cancelled
     */
    NOT_STARTED,
    /**
     * User pressed upgradebutton and there is an update available
     */
    UPGRADE_AVAILABLE_PRESSED_BY_USER,
    /**
     * Upgrade image download fails because there is not enough space to store the file.
     */
    IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE {
        @Override
        public String getMessage() {
            // This is the only status mapped to ERR_DOWNLOAD_FAILED_STORAGE.
            return StringErrorValues.ERR_DOWNLOAD_FAILED_STORAGE;
        }
    },
    /**
     * Download failed, certificate matching failed
     */
    IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_REMOTE_CERT_FAILED;
        }
    },
    /**
     * Server verification of the image download started
     */
    IMAGE_DOWNLOAD_SERVER_VERIFICATION_STARTED,
    /**
     * Server verification of the image download finished
     */
    IMAGE_DOWNLOAD_SERVER_VERIFICATION_FINISHED,
    /**
     * Upgrade disclaimer accepted
     */
    UPGRADE_DISCLAIMER_ACCEPTED,
    /**
     * Upgrade disclaimer refused
     */
    UPGRADE_DISCLAIMER_REFUSED,
    /**
     * Don't switch off device warning refused
     */
    UPGRADE_DO_NOT_POWEROFF_WARNING_REFUSED,
    /**
     * Don't switch off device warning accepted
     */
    UPGRADE_DO_NOT_POWEROFF_WARNING_ACCEPTED,
    /**
     * Cancelled upgrade check (while checking) by user
     */
    UPGRADE_CHECKING_PROGRESS_CANCELED,

    /**
     * Check upgrade button pressed
     */
    CHECK_UPGRADE_BUTTON_PRESSED,

    /**
     * Metadata verification failed on the app version.
     */
    METADATA_VERIFICATION_ERROR_APP_VERSION,
    /**
     * Metadata verification failed on the gateway version.
     */
    METADATA_VERIFICATION_ERROR_GATEWAY_VERSION,
    /**
     * Metadata verification failed on the NHC version.
     */
    METADATA_VERIFICATION_ERROR_NHC_VERSION,
    /**
     * Metadata verification failed on the release type.
     */
    METADATA_VERIFICATION_ERROR_RELEASE_TYPE,
    /**
     * Metadata verification failed on the VDS version.
     */
    METADATA_VERIFICATION_ERROR_VDS_VERSION,

    /**
     * Show the forced upgrade screen
     */
    SHOW_FORCED_UPDATE_UI,
    /**
     * User pressed upgrade now button on screen <br/>
     */
    FORCE_UPGRADE_UI_UPGRADE_NOW_PRESSED,
    /**
     * User selected snooze on screen <br/>
     */
    FORCE_UPGRADE_UI_SNOOZE_SELECTED,
    /**
     * User pressed remind me later button on screen <br/>
     */
    FORCE_UPGRADE_UI_REMIND_LATER_PRESSED,
    /**
     * Silent forced upgrade <br/>
     */
    FORCE_UPGRADE_SILENT_MODE,
    /**
     * Remote API upgrade start command received <br/>
     */
    REMOTE_API_UPGRADE_STARTED,
    /**
     * Upgrade failed <br/>
     */
    UPGRADE_FINISHED_FAILED,
    /**
     * Upgrade finished successful <br/>
     */
    UPGRADE_FINISHED_SUCCESSFUL,
    /**
     * USB storage connected<br/>
     */
    USB_STORAGE_CONNECTED {
        @Override
        public String getMessage() {
            return StringErrorValues.ERR_USB_MOUNTED;
        }
    },
    
    /**
     * Periodic upgrade alarm triggered
     */
    PERIODIC_ALARM_SCHEDULED;

    /**
     * The default message is the constant name, so renaming a constant without an override changes
     * the text receivers get.
     */
    public String getMessage() {
        return this.name();
    }


    /**
     * Builds a new fixed-size list on each call, so add or remove throws
     * UnsupportedOperationException. Any status not listed here is allowed to wake the device.
     */
    public static List<UpgradeStatus> getStatusesNotAllowedToWakeDevice() {

        // PERIODIC_ALARM_SCHEDULED and METADATA_DOWNLOADED are broadcast by UpgradeScheduler
        // during every periodic check.
        List<UpgradeStatus> statuses = Arrays.asList(
                UpgradeStatus.PERIODIC_ALARM_SCHEDULED
                ,UpgradeStatus.METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST
                ,UpgradeStatus.METADATA_VERIFIED_NO_UPDATE_AVAILABLE
                ,UpgradeStatus.METADATA_DOWNLOADED
        );
        return statuses;
    }

    /**
     * String error codes for in statuses
     */
    public static class StringErrorValues {
        /**
         * Each value equals its constant name. getMessage returns these, so editing one changes
         * the message of every status mapped to it.
         */
        public static final String ERR_USB_MOUNTED = "ERR_USB_MOUNTED";
        public static final String ERR_DOWNLOAD_FAILED_STORAGE = "ERR_DOWNLOAD_FAILED_STORAGE";
        public static final String ERR_REMOTE_CERT_FAILED = "ERR_REMOTE_CERT_FAILED";
        public static final String ERR_DOWNLOAD_FAILED_CHECKSUM = "ERR_DOWNLOAD_FAILED_CHECKSUM";
        public static final String ERR_VERIFYPACKAGE_FAILED = "ERR_VERIFYPACKAGE_FAILED";
        public static final String ERR_URI_NOT_AVAIL = "ERR_URI_NOT_AVAIL";
        public static final String ERR_DOWNLOAD_FAILED = "ERR_DOWNLOAD_FAILED";
    }
}
