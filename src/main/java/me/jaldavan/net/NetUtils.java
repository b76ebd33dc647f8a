/*
 * Reports whether Android has an active network that is connected or still connecting. HttpService
 * checks this before sending each request.
 */
package me.jaldavan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络相关操作工具类
 */
public class NetUtils
{
	public static boolean checkNetwork(Context context){
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		return net != null && net.isConnectedOrConnecting();
	}
}
