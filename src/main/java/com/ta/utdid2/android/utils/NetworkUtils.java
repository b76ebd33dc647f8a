/*
 * Holds a constant group of older cellular network types (CDMA, 1xRTT, EDGE, GPRS) and a static
 * ConnectivityManager slot that starts out null.
 */
package com.ta.utdid2.android.utils;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {
	private static final int[] WEAK_NETWORK_GROUP = {TelephonyManager.NETWORK_TYPE_CDMA,
													 TelephonyManager.NETWORK_TYPE_1xRTT,
													 TelephonyManager.NETWORK_TYPE_EDGE,
													 TelephonyManager.NETWORK_TYPE_GPRS};
	private static ConnectivityManager sConnManager = null;
}
