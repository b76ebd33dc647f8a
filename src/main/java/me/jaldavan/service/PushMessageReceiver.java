package me.jaldavan.service;

import android.content.Context;

import com.belvinia.im.receiver.PushReceiver;

import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PushApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.util.CTLog;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;

import org.json.JSONObject;

public class PushMessageReceiver extends PushReceiver {
	@Override
	public void invalidToken(Context context) {
		CTLog.i("PushMessageReceiver", "invalidToken");
		super.invalidToken(context);
		
		// times and last are read from per-day preference keys; last is not used afterwards.
		PushApi api = new PushApi(context);
		int times = SharedPreferencesUtils.getInt(PushMessageReceiver.class.getName(),
				"invalidToken" + StringUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"), 0);
		long last = SharedPreferencesUtils.getLong(PushMessageReceiver.class.getName(), "invalidToken-time", 0L);
		
		if(UserApi.isLogin()){
			getToken(api, times);
		}
	}
	
	/**
	 * The per-day counter and timestamp are written as soon as the request is started, not when it
	 * completes. The request result is ignored.
	 */
	private void getToken(PushApi api, final int times){
		api.getToken().exec(new BaseCallBack() {
			@Override
			public void onError(ApiResult apiResult) {
			}
		});
		
		SharedPreferencesUtils.putLong(PushMessageReceiver.class.getName(), "invalidToken-time", System.currentTimeMillis());
		SharedPreferencesUtils.putInt(PushMessageReceiver.class.getName(), "invalidToken" + StringUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"), times+1);
	}
	
	@Override
	public void receiveMsg(final String msg, Context context) {
		super.receiveMsg(msg, context);
		CTLog.i("PushMessageReceiver", "收到推送消息="+msg);
		
		CTLog.i("test", "我的uid:"+ UserApi.getLoginUid());
		
		// JSON parsing and notification run off the receiving thread.
		new Thread(){
			@Override
			public void run() {
				if(StringUtils.isNotEmpty(msg)){
					try {
						JSONObject jsonObject = new JSONObject(msg);
						int type = jsonObject.optInt("type", 0);
						// A missing or non-positive type drops the message.
						if(type > 0){
							PushNotificationManager.getInstanse().add(type, jsonObject.optJSONObject("content"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.run();
			}
		}.start();
	}
}
