/*
 * Static helpers that report the processor count and the external storage state, path and free
 * space.
 */
package cn.o.android.utils;

import android.os.Environment;

public class DeviceManager {
	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}
	
	public static Boolean storageUsable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public static long getUsableSpaceOnStorage() {
		// Shifting right by 20 divides bytes by 1,048,576, so the result is whole megabytes
		// rounded down; unmounted storage reports 0.
		if (storageUsable()) return (Environment.getExternalStorageDirectory().getUsableSpace() >> 20);
		else return 0;
	}
}
