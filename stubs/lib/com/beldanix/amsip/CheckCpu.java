/*
 * Stand-in for the SIP SDK's CPU probe (com.beldanix.amsip), which no registry serves. The SDK's
 * is native ("checkcpu.so"); this one reads the device's primary ABI in plain Java, so AmsipTask
 * can pick which build of the native SIP library to load.
 */
package com.beldanix.amsip;

import android.os.Build;

public class CheckCpu {

	/** Families AmsipTask knows: 1 ARM, 2 x86, 4 ARM64; -1 for any other. */
	private static final int FAMILY_ARM = 1;
	private static final int FAMILY_X86 = 2;
	private static final int FAMILY_ARM64 = 4;
	/** ARM feature bit for ARMv7. */
	private static final int FEATURE_ARMV7 = 1;

	private final String mAbi;

	public CheckCpu() {
		mAbi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	public int getcpufamily() {
		if (mAbi.startsWith("arm64")) return FAMILY_ARM64;
		if (mAbi.startsWith("armeabi")) return FAMILY_ARM;
		if (mAbi.equals("x86")) return FAMILY_X86;
		return -1;
	}

	public int getcpufeatures() {
		return mAbi.equals("armeabi-v7a") || mAbi.startsWith("arm64") ? FEATURE_ARMV7 : 0;
	}
}
