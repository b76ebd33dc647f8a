/*
 * Sends form POSTs and multipart uploads synchronously and turns every outcome into an HttpResult
 * instead of an exception. Each instance holds at most one Call. The first request stores it, a
 * second request on the same instance throws, and cancel aborts the stored call. post and
 * uploadFiles go through the 20-second client, while uploadFile uses the 180-second one. The
 * static downloadFile also uses the long client and hands the open body to the caller.
 */
package me.jaldavan.net;

import android.content.Context;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.entity.NameValuePair;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class HttpService {
	private Context context;
	/**
	 * This stays null until a request passes the network check, and after that the instance cannot
	 * send again.
	 */
	private Call call;
	
	public HttpService(Context context){
		this.context = context;
	}
	
	
	/**
	 * 取消发送请求
	 */
	public void cancel(){
		// The thread blocked in execute then gets an IOException, which call() turns into the
		// result message.
		if(call != null && !call.isCanceled()){
			call.cancel();//call被取消会抛出异常
		}
	}
	
	/**
	 * 发送post请求
	 * @param url
	 * @param params
	 */
	public HttpResult post(String url, List<NameValuePair> params) {
		Request request = buildPostRequest(url, params);
		return call(request);
	}
	
	/**
	 * 上传文件
	 * @param url
	 * @param params
	 * @param fileNVPair 要上传的文件
	 * @param progressListener 监听上传文件进度
	 */
	public HttpResult uploadFile(String url, List<NameValuePair> params, NameValuePair fileNVPair, ProgressListener progressListener) {
		// A null file yields an empty list, so the request carries only the form fields.
		List<NameValuePair> fileNVPairs = new ArrayList<NameValuePair>();
		if(fileNVPair != null){
			fileNVPairs.add(fileNVPair);
		}
		Request request = buildUploadFileRequest(url, params, fileNVPairs, progressListener);
		
		//使用可以上传大文件的CustomOkHttpClient
		CustomOkHttpClient okHttpClient = CustomOkHttpClient.getBigDataInstance();
		return call(request, okHttpClient);
	}
	
	/**
	 * 上传多个文件
	 * @param url
	 * @param params
	 * @param fileNVPairs 要上传的文件
	 * @param progressListener 监听上传文件进度
	 */
	public HttpResult uploadFiles(String url, List<NameValuePair> params, List<NameValuePair> fileNVPairs, ProgressListener progressListener) {
		// This goes through the 20-second client, unlike uploadFile, so large uploads here are
		// limited by the shorter timeouts.
		Request request = buildUploadFileRequest(url, params, fileNVPairs, progressListener);
		return call(request);
	}
	
	/**
	 * 发送请求
	 * @param request
	 */
	private HttpResult call(Request request){
		CustomOkHttpClient okHttpClient = CustomOkHttpClient.getInstance();
		return call(request, okHttpClient);
	}
	
	private HttpResult call(Request request, OkHttpClient okHttpClient){
		// Create a new HttpService for each request; reusing one after a request has been sent
		// always reaches this throw.
		if(call != null)
			throw new RuntimeException("请求之前已经发送,不可重复发送"); 
		
		HttpResult result = new HttpResult();
		// With no network the result keeps code 0 and isSuccess false, and call stays null, so
		// this instance can still be used.
		if(!NetUtils.checkNetwork(context)){
			result.setMessage("无法连接到网络");
			return result;
		}
		call = okHttpClient.newCall(request);
		try {
			Response response = call.execute();
			int statusCode = response.code();
			if(statusCode != HttpStatus.SC_OK){
				// The body is never read on this path, so it is closed to release the connection
				// back to the pool.
				response.body().close();
				result.setCode(statusCode);
				if(statusCode == HttpStatus.SC_NOT_FOUND){
					result.setMessage("无法请求到目标地址(404)");
				}else if(statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR){
					result.setMessage("服务器错误("+statusCode+")");
				}else{
					result.setMessage(response.message());
				}
			}else{
				ResponseBody body = response.body();
				// string() reads the whole body into memory and closes it, and HttpResult then
				// parses it.
				result.setData(body.string());
			}
		} catch (Exception e) {
			// OkHttp reports both connect and read timeouts as SocketTimeoutException. The Apache
			// ConnectTimeoutException is also matched.
			if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException){
				result.setMessage("请求超时");
			}else if(e instanceof UnknownHostException){
				result.setMessage("无法请求到服务器");
			}else{
				// getMessage can be null, so the result message may be null here.
				result.setMessage(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 下载文件
	 * @param context
	 * @param url
	 * @return 请求失败时为null
	 * @throws Exception 状态码不是200时
	 */
	public static ResponseBody downloadFile(Context context, String url) throws Exception{
		// A failure during execute returns null rather than throwing. On a 200 the caller owns the
		// returned body and must close it.
		CustomOkHttpClient okHttpClient = CustomOkHttpClient.getBigDataInstance();
		Request request = new Request.Builder().url(url).build();
		Call call = okHttpClient.newCall(request);
		ResponseBody responseBody = null;
		Response response;
		try {
			response = call.execute();
			responseBody = response.body();
		} catch (Exception e) {
			return responseBody;
		}
		int statusCode = response.code();
		if(statusCode != 200){
			responseBody.close();
			throw new Exception("无法下载("+statusCode+")");
		}
		return responseBody;
	}
	/**
	 * 创建一个上传文件请求
	 * @param url
	 * @param params
	 * @param fileNVPairs
	 * @param progressListener
	 */
	private Request buildUploadFileRequest(
			String url, List<NameValuePair> params,
			List<NameValuePair> fileNVPairs, ProgressListener progressListener) {
		MultipartBuilder builder = new MultipartBuilder();
		// params must not be null. Pairs with an empty name or value are left out of the form.
		for (NameValuePair nvp : params) {
			String name = nvp.getName();
			String value = nvp.getValue();
			if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)){
				builder.addFormDataPart(name, value);
			}
		}
		
		builder.type(MultipartBuilder.FORM);
		// Every multipart request gets the app version as a form field, whether or not params is
		// empty.
		builder.addFormDataPart("version", Utils.getLocalAppVersion(App.appContext));
		
		if(fileNVPairs != null && fileNVPairs.size() > 0){
			// With a null media type the file parts are written without a Content-Type of their
			// own.
			MediaType mediaType = null;
			for (NameValuePair fileNVPair : fileNVPairs) {
				if(fileNVPair == null){
					continue;
				}
				// Each pair's value is a file path. The last segment of the path becomes the
				// part's filename.
				File file = new File(fileNVPair.getValue());
				builder.addFormDataPart(fileNVPair.getName(), file.getName(), RequestBody.create(mediaType, file));
			}
		}
		ProgressRequestBody requestBody = new ProgressRequestBody(builder.build(), progressListener);
		Request request = new Request.Builder().url(url).post(requestBody).build();
		return request;
	}

	/**
	 * 创建一个post请求
	 * @param url
	 * @param params
	 */
	private Request buildPostRequest(String url, List<NameValuePair> params) {
		// The version pair is appended to the caller's list, so reposting the same list adds it
		// again. An empty list gets no version field, and a null list fails in the loop below.
		if(params != null && params.size() > 0){
			//公共参数
			params.add(new NameValuePair("version", Utils.getLocalAppVersion(context)));
		}
		FormEncodingBuilder builder = new FormEncodingBuilder();
		for (NameValuePair nvp : params) {
			String name = nvp.getName();
			String value = nvp.getValue();
			if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)){
				builder.add(name, value);
			}
		}
		RequestBody body = builder.build();
		Request request = new Request.Builder().url(url).post(body).build();
		return request;
	}
}
