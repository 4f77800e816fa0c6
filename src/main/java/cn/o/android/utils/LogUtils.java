/*
 * Thin wrappers over android.util.Log that forward each message at its level only while the shared
 * static flag is on.
 */
package cn.o.android.utils;

import android.util.Log;

public class LogUtils {
	
	/**
	 * This global switch is checked on every call and starts false, so nothing is logged until
	 * some code sets it to true.
	 */
	public static boolean showLogEnable = false;
	
	public static void e(String tag, String msg) {
		if (showLogEnable) {
			Log.e(tag, msg);
		}
	}
	
	public static void d(String tag, String msg) {
		if (showLogEnable) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (showLogEnable) {
			Log.i(tag, msg);
		}
	}
	
	public static void v(String tag, String msg) {
		if (showLogEnable) {
			Log.v(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (showLogEnable) {
			Log.w(tag, msg);
		}
	}
	
	
}
