/*
 * Wraps StatFs in one static call with no state.
 */
package be.quanovik.homecontrol.upgrade;

import android.os.StatFs;

/**
 * Tells how much room is left for the upgrade image.
 */
public class FreeSpaceChecker {

	/**
	 * @param path an existing directory
	 * @return the bytes available to this app on the file system that holds path
	 */
	public static long getFreeSpace(String path) {
		return new StatFs(path).getAvailableBytes();
	}
}
