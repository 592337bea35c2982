/*
 * Lists the upgrade progress steps, each pairing a label string resource with its step number;
 * STEP_3 is declared before STEP_2, so ordinal() differs from step for those two constants.
 */
package be.quanovik.homecontrol.upgrade.api;

import be.quanovik.homecontrol.R;

public enum ApiUpgradeStatus {
	STEP_0_NOT_STARTED(R.string.upgrade_progress_not_started, 0),
	STEP_1_SERVER_VERIFICATION(R.string.upgrade_progress_server_verification, 1),
	STEP_3_IMAGE_COPY(R.string.upgrade_progress_image_copy, 3),
	STEP_2_IMAGE_DOWNLOAD(R.string.upgrade_progress_image_download, 2),
	STEP_4_IMAGE_VERIFICATION(R.string.upgrade_progress_image_verification, 4),
	;

	public final int stringKeyID;
	public final int step;

	ApiUpgradeStatus(int stringKeyID, int step) {
		this.stringKeyID = stringKeyID;
		this.step = step;
	}
}
