/*
 * Supplies two lazily created, shared OkHttp clients: one with 20-second read and write timeouts
 * for ordinary API calls, and one with 180-second timeouts for uploads and downloads. Both first
 * get the same base setup from initHttpClient, so only the timeouts differ. The getters are
 * synchronized, so each client is built once per process and then reused.
 */
package me.jaldavan.net;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.jaldavan.App;

public class CustomOkHttpClient extends OkHttpClient {
	private static CustomOkHttpClient httpClient;//用于接口请求
	private static CustomOkHttpClient bigDataHttpClient;//用于上传下载等大数据请求
	private CustomOkHttpClient(){
		
	}
	public static synchronized CustomOkHttpClient getBigDataInstance() {
		if(bigDataHttpClient == null){
			bigDataHttpClient = new CustomOkHttpClient();
			initHttpClient(bigDataHttpClient);	

			bigDataHttpClient.setWriteTimeout(180, TimeUnit.SECONDS);
			bigDataHttpClient.setReadTimeout(180, TimeUnit.SECONDS);//上传接口给个耗时长的
		}
		return bigDataHttpClient;
	}
	public static synchronized CustomOkHttpClient getInstance() {
		if(httpClient == null){
			httpClient = new CustomOkHttpClient();
			initHttpClient(httpClient);	

			httpClient.setReadTimeout(20, TimeUnit.SECONDS);//读数据超时 20秒
			httpClient.setWriteTimeout(20, TimeUnit.SECONDS);//写数据超时 20秒
		}
		return httpClient;
	}
	
	/**
	 * Sets a 10-second connect timeout, retry, and redirect following, including between HTTP and
	 * HTTPS. It also sets the proxy and protocol, and gives each client its own pool that keeps up
	 * to 50 idle connections for 60000 ms.
	 */
	private static void initHttpClient(CustomOkHttpClient httpClient){
		httpClient.setConnectTimeout(10, TimeUnit.SECONDS);//连接超时 10秒
		httpClient.setRetryOnConnectionFailure(true);//允许重发网络请求
		
		httpClient.setFollowRedirects(true);
		httpClient.setFollowSslRedirects(true);
		
		//设置代理
		try {
			// Any failure while reading the APN is swallowed, and the client then keeps OkHttp's
			// default proxy selection instead of NO_PROXY.
			APN apn = APN.getPreferAPN(App.appContext);
			if(apn == null || !apn.hasProxy()){
				httpClient.setProxy(Proxy.NO_PROXY);
			}else{
				// The address is created unresolved, so the proxy host name is not looked up here
				// but when a connection is opened.
				SocketAddress sa = InetSocketAddress.createUnresolved(apn.proxy, apn.port);
				Proxy proxy= new Proxy(Proxy.Type.HTTP, sa);
				httpClient.setProxy(proxy);
			}
		} catch (Exception e) {
		}

		//设置协议
		ArrayList<Protocol> protocols = new ArrayList<Protocol>();
		// Only HTTP/1.1 is listed, so the client never negotiates HTTP/2 or SPDY with a server.
		protocols.add(Protocol.HTTP_1_1);
		httpClient.setProtocols(protocols);

		//设置请求池
		ConnectionPool connectionPool = new ConnectionPool(50, 60000);
		httpClient.setConnectionPool(connectionPool);
	}
}
