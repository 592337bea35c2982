/*
 * Holds the intent actions that start, stop and trigger a download in NikoUpgradeService, plus the
 * extra key for the image URL. The UPGRADE_STATUS names are the action and extra keys of the local
 * broadcasts that UpgradeStateBroadcaster sends, carrying an UpgradeStatus and, for progress, a
 * percentage.
 */
package be.quanovik.homecontrol.upgrade.service;

public class NikoUpgradeServiceIntent {
	//behavior intents
	public static final String SERVICE_START_INTENT_ACTION = "be.quanovik.homecontrol.upgrade.SERVICE_START_INTENT_ACTION";
	public static final String SERVICE_STOP_INTENT_ACTION = "be.quanovik.homecontrol.upgrade.SERVICE_STOP_INTENT_ACTION";
	public static final String SERVICE_DOWNLOAD_IMAGE_ACTION = "be.quanovik.homecontrol.upgrade.SERVICE_DOWNLOAD_IMAGE_ACTION";
	
	//intent data extra keys for reporting status/progress/url
	public static final String SERVICE_DOWNLOAD_IMAGE_EXTRA_URL = "SERVICE_DOWNLOAD_IMAGE_EXTRA_URL";
	
	public static final String UPGRADE_STATUS_ACTION = "be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_ACTION";
	public static final String UPGRADE_STATUS_EXTRA_STATUS = "be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_EXTRA_STATUS";
	public static final String UPGRADE_STATUS_EXTRA_PROGRESS = "be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_EXTRA_PROGRESS";
		
}
