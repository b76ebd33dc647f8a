/*
 * Publishes this class's fully qualified name as the public constant TAG.
 */
package com.ta.utdid2.android.utils;

public class TimeUtils {
	public static final String TAG = TimeUtils.class.getName();
}
