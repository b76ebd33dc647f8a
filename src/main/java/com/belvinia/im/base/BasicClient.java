/*
 * Sends GET and form-POST requests to backend hosts and parses the JSON replies with Gson into the
 * type the caller asks for. The host list for each call comes from ClusterInfo by service type.
 * The cycle methods try every host in turn. After a failed first pass they reload the host lists
 * through Master and try once more, then throw IOException. All instances share one OkHttpClient,
 * one rid queue and one request counter. That counter forces a cluster reload after enough
 * requests or after repeated 404/500 replies.
 */
package com.belvinia.im.base;

import com.fasterxml.uuid.Generators;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belvinia.im.config.CommonProperties;
import com.belvinia.im.config.Constant;
import com.belvinia.im.config.ServiceURL;
import com.belvinia.im.log.LogUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class BasicClient {
	protected static final String TAG = "com.belvinia.client.BasicClient";
	protected static final Gson gson = new Gson();
			
	/**
	 * Shared by every instance and by Master; each BasicClient construction sets its connect
	 * timeout again.
	 */
	protected static final OkHttpClient  CLIENT = new OkHttpClient();
	protected static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
	private static final int CONCURRENT_LINKED_QUEUE_MAX_LEN = 20;
	
	/**
	 * Holds the rids of recent calls, trimmed by addQueue; this class only writes to it.
	 */
	protected static ConcurrentLinkedQueue concurrentLinkedQueue = new ConcurrentLinkedQueue();
	protected static final Map<String,String> PROS= CommonProperties.getInstance().getConfigs() ;
	
	// 保证http请求次数不超过最大限度则进行初始化判断
	private static final int HTTP_TIMES_MAX = 5000;
	/**
	 * Counts requests from both verbs across all instances. Each request adds 1 and each 404 or
	 * 500 reply adds 500 more, so ten such failures in a row give 10 × 501 = 5010 > 5000, and the
	 * next request triggers a reload.
	 */
	private static int HTTP_TIMES = 0;

	/**
	 * Only an explicit null array is rejected; calling with no trailing arguments passes an empty
	 * array, which is allowed.
	 */
	protected  <T> T get(ServiceURL urlConfig, Type type, Object... params) throws IOException{
		if(params == null) {
			throw new InvalidParameterException();
		}
		
		return cycleHttpGet(null, urlConfig, type, params);
	}

	/**
	 * Like get, sent to the given servers instead of the server type's hosts.
	 */
	protected  <T> T get(List<RunningServer> servers, ServiceURL urlConfig, Type type, Object... params) throws IOException{
		if(params == null) {
			throw new InvalidParameterException();
		}
		
		return cycleHttpGet(servers, urlConfig, type, params);
	}
	
	
	/**
	 * 轮询get
	 */
	private  <T> T  cycleHttpGet(List<RunningServer> servers, ServiceURL urlConfig, Type type, Object... params) throws IOException{
		// Returns the first reply that parses. Hosts are tried in the shuffled order getHosts
		// gives; a thrown exception moves on to the next host.
		T result = null;
		
		List<RunningServer> hosts = null;
		String fullFormatUrl = "";
		String rid = generateUUID();
		// The rid is made once per call, so every host and every pass of one call send the same
		// rid.
		String commonParams = "rid=" + rid + "&api_version=" + Constant.API_VERSION;
				
		
		//ok_http request rid管理
		addQueue(rid);


		int i = 1;
		//查找可用host
		int servertype = urlConfig.getServiceType();
		hosts = servers != null ? servers : getHosts(servertype);

		String error = "cycleHttpGet request error";
		//暂时仅仅尝试2次
		while(i < 3) {
			LogUtils.writeLog(TAG ,
					"cycleHttpGet i次数=" + i);
			
			if(hosts != null && hosts.size() > 0) {
				
				int h = 1;
				for (RunningServer runningServer : hosts) {
					//组装路径
					fullFormatUrl = urlConfig.generateUrl(runningServer.getHost(),runningServer.getPort().toString(), params);
					
					// For example "/a?x=1" becomes "/a?x=1&rid=…" and "/a" becomes "/a?rid=…".
					fullFormatUrl += fullFormatUrl.indexOf("?") >-1 ?"&"+commonParams:"?"+commonParams;
					
					LogUtils.writeLog(TAG, "cycleHttpGet hosts次数" + h++ + " fullFormatUrl=" + fullFormatUrl);
					
					
					//发送请求
					try {
						long c_times = System.currentTimeMillis() ;
						
						String getStr = httpGet(fullFormatUrl); 
						// A non-success status does not give null here: httpGet returns a
						// {"code":N} body for it. That body is parsed and returned, so the next
						// host is not tried.
						if(getStr != null) {
						 	result = parseT(getStr, type);
							LogUtils.writeLog(TAG, "cycleHttpGet httpGet end  ms=" + (System.currentTimeMillis() - c_times));
							return result;
						}
					} catch (IOException e) {
						LogUtils.writeLog(TAG, "cycleHttpGet" ,e);
					}
					 catch (JsonSyntaxException e) {
						LogUtils.writeLog(TAG, "cycleHttpGet JsonSyntaxException异常！"+e);
					}	
					 catch (Exception e) {
						LogUtils.writeLog(TAG, "cycleHttpGet Exception异常！"+e);
					}			
				}
			}
			
			// The reload happens only after the first pass, so at most two passes are made in
			// total. Given servers are tried again as they are.
			if(i == 1 && servers == null){
				LogUtils.writeLog(TAG, "cycleHttpGet init hosts " );				

				reloadClusterInfo();
				
				hosts = getHosts(servertype);				
				
				// With no hosts after a reload, a second pass cannot send anything, so the loop
				// stops with the more specific error text.
				if(hosts == null || hosts.size() == 0){
					error  = "cycleHttpGet host init error";
					LogUtils.writeLog(TAG, hosts +" is null",LogUtils.LogFun.INFO);
					
					break;
				}	
			}
			
			i++ ;
		}
		
		LogUtils.writeLog(TAG, "cycleHttpGet end urlConfig="+urlConfig.getUrl());
		
		// Reached after both passes, or after the reload found no hosts.
		throw new IOException(error);
	}
	
	
	/**
	 * Returns the body of a 2xx reply, or a small {"code":N} JSON for any other status. Network
	 * errors are thrown as IOException.
	 */
	public String httpGet(String url) throws IOException {
		
		if(HTTP_TIMES > HTTP_TIMES_MAX) {
			LogUtils.writeLog(TAG ,
					"httpGet :HTTP_TIMES > HTTP_TIMES_MAX 即将初始化host");
			// The counter is reset before the reload. Master.initServer itself calls httpGet, and
			// that nested call must not find the counter still over the limit and reload again.
			HTTP_TIMES = 0;
			reloadClusterInfo();
		}
		HTTP_TIMES += 1;
		
		Request request = new Request.Builder().url(url).get().build();

		Response response= CLIENT.newCall(request).execute();
		
		if (response.isSuccessful()) {
			return response.body().string();
		}
		
		// The code is read before the body is closed; 404 and 500 push the counter toward the
		// reload limit.
		int code = response.code();
		//如果请求异常 增加计数 快速初始化
		if(code == HttpURLConnection.HTTP_NOT_FOUND || code ==HttpURLConnection.HTTP_INTERNAL_ERROR)  HTTP_TIMES += 500;		
		
		// The unread body is closed so the connection is released.
		response.body().close();
		return httpFailure(code);
	}
	
	/**
	 * The overloads differ only in whether path parameters are passed to generateUrl.
	 */
	protected  <T> T  post(ServiceURL urlConfig, FormEncodingBuilder builder, Type type) throws IOException {
		return cycleHttpPost(urlConfig, builder, type);
	}

	protected  <T> T  post(ServiceURL urlConfig, FormEncodingBuilder builder, Type type, Object... restfulParams) throws IOException{
		return cycleHttpPost(urlConfig, builder, type, restfulParams);
	}
	

	/**
	 * 轮询post 加入rid
	 */
	private  <T> T  cycleHttpPost(ServiceURL urlConfig, FormEncodingBuilder builder, Type type, Object... restfulParams) throws IOException{
		
		// Same two-pass host loop as cycleHttpGet, but always on ClusterInfo hosts. The rid and
		// api_version go into the form body, not the URL.
		T result = null;
		List<RunningServer> hosts = null;
		String fullFormatUrl = "";
		
		//生成rid
		String rid = generateUUID();
		// These fields are added to the caller's builder. Each call appends another pair, so a
		// builder should not be reused across calls.
		builder.add("rid",rid);
		builder.add("api_version", Constant.API_VERSION);
		
		
		//ok_http request rid管理
		addQueue(rid);
		
		int i = 1;
		//查找可用host
		int servertype = urlConfig.getServiceType();
		hosts = getHosts(servertype);

		String error = "ok-http request error";
		
		LogUtils.writeLog(TAG ,
				"ok-http cycleHttpPost start urlConfig="+urlConfig.getUrl() );
		
		//暂时尝试2次
		while(i < 3) {
			LogUtils.writeLog(TAG ,
					"cycleHttpPost i次数=" + i);
			
			if(hosts != null && hosts.size() > 0) {
				int h = 1;
				for (RunningServer runningServer : hosts) {
					
					//组装路径
					fullFormatUrl = urlConfig.generateUrl(runningServer.getHost(),runningServer.getPort().toString(), restfulParams);
					LogUtils.writeLog(TAG , "cycleHttpPost hosts次数" + h++ + " fullFormatUrl=" + fullFormatUrl);
	
					//发送请求
					try {
						long c_times = System.currentTimeMillis() ;
						String postStr = httpPost(fullFormatUrl, builder);
						// Unlike GET, an empty body also moves on to the next host.
						if(postStr != null  && !"".equals(postStr)){
							result = parseT(postStr, type);
							LogUtils.writeLog(TAG , "cycleHttpPost httpPost  end  ms=" +(System.currentTimeMillis() - c_times));
							return result;
						}
					} catch (IOException e) {
						LogUtils.writeLog(TAG, "cycleHttpPost =" ,e);
						continue;
					}
					 catch (JsonSyntaxException e) {
						LogUtils.writeLog(TAG, "cycleHttpPost JsonSyntaxException异常！"+e);
						continue;
					}	
					 catch (Exception e) {
						LogUtils.writeLog(TAG, "cycleHttpPost Exception异常！"+e);
						continue;
					}	
				}
			}
	
			// There is no caller-given host list here, so the first failed pass always reloads the
			// cluster.
			if(i == 1){
				LogUtils.writeLog(TAG, "cycleHttpPost init hosts " );					

				reloadClusterInfo();
		
				
				hosts = getHosts(servertype);				
				
				if(hosts == null || hosts.size() == 0){
					error  = "cycleHttpPost host init error";
					LogUtils.writeLog(TAG, hosts +" is null",LogUtils.LogFun.INFO);

					break;
				}	
			}
			
			i++ ;
		}
		
		LogUtils.writeLog(TAG, "cycleHttpPost end urlConfig="+urlConfig.getUrl());
		
		throw new IOException(error);
	}
	
	
	public String httpPost(String url,FormEncodingBuilder builder) throws IOException {
		
		if(HTTP_TIMES > HTTP_TIMES_MAX) {
			LogUtils.writeLog(TAG ,
					"httpPost:HTTP_TIMES > HTTP_TIMES_MAX 即将初始化host");
			HTTP_TIMES = 0;
			
			reloadClusterInfo();
		}
		HTTP_TIMES += 1;
		
		LogUtils.writeLog(TAG , "url = " + url);

		// The body is rebuilt from the same builder for each host, so every attempt sends the same
		// fields.
		RequestBody formBody = builder.build();
		
		Request request = new Request.Builder()
				  .url(url)
				  .post(formBody)
				  .build();

		Response response= CLIENT.newCall(request).execute();
	
		if (response.isSuccessful()) {
			return response.body().string();
		}
		response.body().close();
		int code = response.code();
		//如果请求异常 增加计数 快速初始化
		if(code == HttpURLConnection.HTTP_NOT_FOUND || code ==HttpURLConnection.HTTP_INTERNAL_ERROR)  HTTP_TIMES += 500;
		
		return httpFailure(code);
	}

	/**
	 * Master.initServer is synchronized, so concurrent reloads from several threads run one after
	 * another.
	 */
	protected void reloadClusterInfo() {
		LogUtils.writeLog(TAG , "BasicInternalClient init host =reloadClusterInfo()");
		//master初始化
		Master.initServer();

	}
	
	/**
	 * May throw JsonSyntaxException; the cycle methods catch it and try the next host.
	 */
	public <T> T parseT(String json, Type type) {
		LogUtils.writeLog(TAG , "result = " + json);
		return gson.fromJson(json, type);
	}
	
	/**
	 * A new time-based UUID per call, used as the rid.
	 */
	public static String generateUUID() {
		return Generators.timeBasedGenerator().generate().toString();
	}

	//只保留最近的20条请求rid
	private void addQueue(String rid) {
		concurrentLinkedQueue.offer(rid);
		// Once the queue exceeds 20 entries, the oldest rids are dropped; on the 21st offer, the
		// first rid is polled.
		while(concurrentLinkedQueue.size() > CONCURRENT_LINKED_QUEUE_MAX_LEN) {
			concurrentLinkedQueue.poll();
		}
	}
	
	/**
	 * Each call returns a fresh shuffled copy. An unknown type gives an empty list, so both cycle
	 * methods skip the host loop and go straight to a reload.
	 */
	protected List<RunningServer> getHosts(int servertype){
		List<RunningServer> hosts = null;
		
		ClusterInfo clusterInfo = ClusterInfo.getInstance();

		switch(servertype) {
			case Constant.SERVER_TYPE_USER :
				hosts = clusterInfo.getUserHosts();	 					
				break;
			case Constant.SERVER_TYPE_MESSAGE :
				hosts = clusterInfo.getMessageHosts();	 			
				break;
			case Constant.SERVER_TYPE_MESSAGE_SHORT :
				hosts = clusterInfo.getMessage_shortHosts();	 					
				break;
			case Constant.SERVER_TYPE_PAY :
				hosts = clusterInfo.getPayHosts();	 				
				break;
			case Constant.SERVER_TYPE_IOS_PUSH :
				hosts = clusterInfo.getIos_pushHosts();		
				break;
			case Constant.SERVER_TYPE_RECOMMEND :
				hosts = clusterInfo.getRecommendHosts();		
				break;
			case Constant.SERVER_TYPE_CHOUTI_DATA :
				hosts = clusterInfo.getChouti_dataHosts();		
				break;
			default:
				hosts = new ArrayList<RunningServer>(0);
				break;
		}
		
		return hosts;
	}
	
	/**
	 * For example, code 503 gives the string {"code":503}.
	 */
	public String httpFailure(int code) {
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		return result.toString();		
	}
	
	/**
	 * CLIENT is a static field, so every new instance sets the same 15-second connect timeout on
	 * the shared client.
	 */
	public BasicClient(){
		if(CLIENT != null){
			//设置连接超时可用性  
			int TIMEOUT_SEC = 15;
			CLIENT.setConnectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS);
			System.out.println("BasicClient setConnectTimeout "+TIMEOUT_SEC + "s");
		}
	}
	
}
