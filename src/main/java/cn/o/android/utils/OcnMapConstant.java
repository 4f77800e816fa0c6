/*
 * Holds a fixed array of sort type ids and three small local error codes that handleErrorMessage
 * turns into messages.
 */
package cn.o.android.utils;

public class OcnMapConstant {
	public static final int[] sortTypeIds = new int[]{351, 353, 364, 360, 357, 352, 363};
	public static final int CONNECTION_TIME_OUT = 20;
	public static final int IO_EXCEPTION = 21;
	public static final int NOT_DATA_FOUND = 22;
}
