/*
 * Counts down a voice verification code period from 60 seconds, one broadcast per second, keeping
 * the remaining count and phone number in SharedPreferences. startTimer saves the phone, clears
 * the count and schedules the broadcast on a shared static Timer. Each onReceive decrements the
 * count and reports it to the static listener, and at zero it stops the timer.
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

public class VoiceAuthCodeTimer extends BroadcastReceiver {
	private static Timer timer;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.tag("VoiceAuthCodeTimer").d("onReceive start run");
		SharedPreferences sp = context.getSharedPreferences(
				"VoiceAuthCodeTimer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String num = sp.getString("num", "");
		if (StringUtils.isEmpty(num)) {
			num = "60";
		}
		// An empty count counts as 60, so the first tick reports 59. At 0 the count is stored
		// empty again, so the next startTimer begins from 60.
		int second = Integer.parseInt(num) - 1;
		String phone = sp.getString("phone", "");

		if (authCodeTimerListener != null) {
			authCodeTimerListener.onChange(second, phone);
		}
		if (second == 0) {
			num = "";
			endTimer(context);
		} else {
			num = String.valueOf(second);
		}
		editor.putString("num", num);
		editor.commit();
	}

	/**
	 * Cancels the shared timer; the context argument is not used.
	 */
	public static void endTimer(Context context) {
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	public static void startTimer(final Context context, String phone) {
		SharedPreferences sp = context.getSharedPreferences(
				"VoiceAuthCodeTimer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", phone);
		editor.putString("num", "");
		editor.commit();

		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				// do nothing
			}
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent i = new Intent(context, VoiceAuthCodeTimer.class);
				context.sendBroadcast(i);
			}
		}, 0, 1000);
	}

	private static VoiceAuthCodeTimerListener authCodeTimerListener;

	public static void setAuthCodeTimerListener(
			VoiceAuthCodeTimerListener activity) {
		authCodeTimerListener = activity;
	}

	public interface VoiceAuthCodeTimerListener {
		public void onChange(int seconds, String phone);
	}
}
