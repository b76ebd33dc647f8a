/*
 * Extends the push receiver to handle an invalid token and incoming messages. On an invalid token
 * it reads today's attempt count and, if a user is logged in, restarts push for that uid and
 * records the attempt. Messages are parsed as JSON on a separate thread. Those with a positive
 * "type" have their "content" object passed to PushNotifier.
 */
package me.jaldavan.service;

import android.content.Context;

import com.belvinia.im.receiver.PushReceiver;

import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.util.Logger;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;

import org.json.JSONObject;

public class PushMessageReceiver extends PushReceiver {
	@Override
	public void invalidToken(Context context) {
		Logger.tag("PushMessageReceiver").i("invalidToken");
		super.invalidToken(context);
		
		PushManager2 api = PushManager2.getInstance();
		// The key is "invalidToken" followed by the yyyy-MM-dd date, so each day's count starts
		// from 0.
		int times = SharedPreferencesUtils.getInt(PushMessageReceiver.class.getName(),
				"invalidToken" + StringUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"), 0);
		long last = SharedPreferencesUtils.getLong(PushMessageReceiver.class.getName(), "invalidToken-time", 0L);
		
		// When no user is logged in, nothing is restarted and the count is not updated.
		if(UserSession.isLoggedIn()){
			getToken(context, api, times);
		}
	}
	
	/**
	 * The per-day counter and timestamp are written as soon as the request is started, not when it
	 * completes. Restarting the push service registers the device again.
	 */
	private void getToken(Context context, PushManager2 api, final int times){
		api.start(context, UserSession.getUid());
		
		SharedPreferencesUtils.putLong(PushMessageReceiver.class.getName(), "invalidToken-time", System.currentTimeMillis());
		SharedPreferencesUtils.putInt(PushMessageReceiver.class.getName(), "invalidToken" + StringUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"), times+1);
	}
	
	@Override
	public void receiveMsg(final String msg, Context context) {
		super.receiveMsg(msg, context);
		Logger.tag("PushMessageReceiver").i("收到推送消息="+msg);
		
		Logger.tag("test").i("我的uid:"+ UserSession.getUid());
		
		// Parsing and dispatch run on a new thread, so this callback returns without waiting for
		// them.
		new Thread(){
			@Override
			public void run() {
				if(StringUtils.isNotEmpty(msg)){
					try {
						JSONObject jsonObject = new JSONObject(msg);
						// A missing, zero or negative type is ignored.
						int type = jsonObject.optInt("type", 0);
						if(type > 0){
							PushNotifier.getInstance().dispatchByType(type, jsonObject.optJSONObject("content"));
						}
					} catch (Exception e) {
						// Malformed JSON is only printed; the message is dropped.
						e.printStackTrace();
					}
				}
				super.run();
			}
		}.start();
	}
}
