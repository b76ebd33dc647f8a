/*
 * Holds the client's WebSocket state codes (-1, 0, 1) and timing values in milliseconds as public
 * static fields that are not final, so any code can change them at run time;
 * LAST_CHECK_RESEND_TIME also has a getter and setter.
 */
package com.belvinia.im.config;

public class IMClientConstant {
	// 状态已连接
	public static int WEBSOCKET_CONNECTED = 1;
	// 状态未连接
	public static int WEBSOCKET_DISCONNECTED = -1;
	// 状态连接中
	public static int WEBSOCKET_CONNECTING = 0;
	// 默认重连时间
	public static long RECONN_INTER_TIME = 0;
	// 最大重连时间
	public static long MAX_RECONN_INTER_TIME = 30000;
	// 最后一次重连时间
	public static long LAST_RECONN_TIME = 0;

	// 最大没有通信的时间，超过后发ping包
	public static long HEART_BEAT_TIME = 60000;
	// 最大没有收到任何包，超过后重连
	public static long REC_TIMEOUT = 120000;

	public static long LAST_CHECK_RESEND_TIME = 0;// 上次开始检查重发消息时间

	/**
	 * Works out to 120000 ms, the same value as REC_TIMEOUT.
	 */
	public static long CHECK_RESEND_TIME = 2 * 60 * 1000;// 2分钟检查一次重发消息时间

	public static long SLEEP_TIME = 10000;// 10s检查一次重连

	public static long getLAST_CHECK_RESEND_TIME() {
		return LAST_CHECK_RESEND_TIME;
	}

	public static void setLAST_CHECK_RESEND_TIME(long last_check_resend_time) {
		LAST_CHECK_RESEND_TIME = last_check_resend_time;
	}

}
