/*
 * Holds the storage directories and server locations shared by the download, verification and
 * apply steps. The two paths are computed once when the class loads, while the base URL is read
 * from resources on every call.
 */
package be.quanovik.homecontrol.upgrade;

import android.os.Environment;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.R;

/**
 * Paths and locations shared by the upgrade engine.
 */
public class UpgradeConstants {

	/**
	 * Directory (ending in "/") that the image is downloaded to. DownloadManager only writes
	 * file:// destinations on external storage.
	 */
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	/**
	 * Directory (ending in "/") that the verified image is copied to before it is applied: the
	 * cache partition, which recovery can read.
	 */
	public static final String IMAGE_PATH_COPY = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/";

	/**
	 * Base URL (ending in "/") of the update server, from the setting R.string.upgrade_base_url. The
	 * metadata list lies at base + METADATA_LIST_FILE, the metadata of a version at
	 * base + dir + METADATA_FILE and its image at base + dir + osUri; each file has its signed
	 * checksum beside it at file + ".sig".
	 */
	public static String getUpdateBaseUrl() {
		// Reads through the static Application context, so it only works once that context is
		// available.
		return Application.getContext().getString(R.string.upgrade_base_url);
	}

	/**
	 * Name of the metadata list, which names the published versions and the latest one.
	 */
	public static final String METADATA_LIST_FILE = "versions.json";

	/**
	 * Name of the metadata file in each version's directory.
	 */
	public static final String METADATA_FILE = "metadata.json";
}
