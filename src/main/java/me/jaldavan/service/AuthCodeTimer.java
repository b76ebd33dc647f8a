/*
 * Counts down 60 seconds for a verification code by having a Timer broadcast to this receiver once
 * a second. Each onReceive reads the remaining count from SharedPreferences, decrements it,
 * reports it with the phone number to the single static listener, and stores it back. At zero it
 * stores an empty count and cancels the timer. The first tick fires immediately and reports 59.
 */
package me.jaldavan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;

/**
 * 获取验证码的时间
 *
 */
public class AuthCodeTimer extends BroadcastReceiver {
	private static Timer timer;
	/**
	 * There is only one listener at a time, and setting a new one replaces the old one.
	 */
	private static AuthCodeTimerListener authCodeTimerListener;
	
	public interface AuthCodeTimerListener{
		void onChange(int num, String phone);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.tag("AuthCodeTimer").d("onReceive start run");
		SharedPreferences sharePrefs = context.getSharedPreferences("AuthCodeTimer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePrefs.edit();
		
		String numStr = sharePrefs.getString("num", "");
		
		int num = 0;
		// An empty count means a fresh start, so the first report is 59 and the last is 0.
		if(StringUtils.isEmpty(numStr)){
			num = 60;
		}else{
			num = Integer.parseInt(numStr);
		}
		
		num = num - 1;
		
		String phone = sharePrefs.getString("phone", "");
		
		if(authCodeTimerListener != null){
			authCodeTimerListener.onChange(num, phone);
		}
		
		// Storing an empty string rather than "0" makes the next start count from 60 again.
		if(num == 0){
			numStr = "";
			endTimer(context);
		}else{
			numStr = num+"";
		}
		
		editor.putString("num", numStr);
		// commit writes synchronously, so the next tick, one second later, reads the decremented
		// value.
		editor.commit();
	}
	
	public static void endTimer(Context context){
		if(timer != null){
			try {
				timer.cancel();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Restarting cancels any running timer. The stored count is reset, so the countdown starts
	 * again from 60.
	 */
	public static void startTimer(final Context context, String phone){
		SharedPreferences sharePrefs = context.getSharedPreferences("AuthCodeTimer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putString("phone", phone);
		// Clearing num before the new timer is scheduled makes the immediate first tick report 59.
		editor.putString("num", "");
		editor.commit();
		
		if(timer != null){
			try {
				timer.cancel();
			} catch (Exception e) {}
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent(context, AuthCodeTimer.class);  
				context.sendBroadcast(intent);
			}
		}, 0, 1000);
	}

	public static void setAuthCodeTimerListener(AuthCodeTimerListener authCodeTimerListener) {
		AuthCodeTimer.authCodeTimerListener = authCodeTimerListener;
	}

}
