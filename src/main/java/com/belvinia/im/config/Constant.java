/*
 * Collects the codes the IM client works with: enum-like values for flags, gender, client and user
 * types, approval, votes, group roles, media, payment orders and channels, then message type
 * numbers, server type numbers and an API version string. All members are compile-time constants,
 * so Java inlines them into the classes that use them, and a changed value needs those classes
 * rebuilt. Each group is its own numbering space: 0 is FALSE, GENDER_FEMALE and MESSAGE_TYPE_PING
 * at once.
 */
package com.belvinia.im.config;

public class Constant {
	/**
	 * The only String member; every other constant here is an int.
	 */
	public final static String API_VERSION = "1.0.0";

	public final static int USER_SYSTEM = 0;
	/**
	 * Flags are compared against these ints, 0 and 1, rather than boolean literals.
	 */
	public final static int FALSE = 0;
	public final static int TRUE = 1;
	/**
	 * Female is 0 and unknown is 2, so an int gender left at its default reads as female, not
	 * unknown.
	 */
	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_UNKNOWN = 2;

	/**
	 * Client type 4 has no name: OTHER is 3 while WEB is 5, so the values are not contiguous and
	 * OTHER is not the largest.
	 */
	public static final int CLIENT_TYPE_ANDROID = 0;
	public static final int CLIENT_TYPE_IOS = 1;
	public static final int CLIENT_TYPE_WP = 2;
	public static final int CLIENT_TYPE_OTHER = 3;
	public static final int CLIENT_TYPE_WEB = 5;

	/**
	 * Unprocessed is 0, so a status field left at its default reads as not yet handled.
	 */
	public static final int APPROVE_STATUS_UNPROCESSED = 0;
	public static final int APPROVE_STATUS_APPROVED = 1;
	public static final int APPROVE_STATUS_REFUSED = 2;

	/**
	 * VOTE_UNVOTE is 0, so an unset int vote reads as not voted.
	 */
	public static final int VOTE_UNVOTE = 0;
	public static final int VOTE_YES = 1;
	public static final int VOTE_NO = 2;
	public static final int VOTE_RESERVED = 3;

	/**
	 * Board types start at 0 for YES, one below VOTE_YES, so these cannot be compared value for
	 * value with the VOTE_* codes.
	 */
	public static final int VOTE_BOARD_TYPE_YES = 0;
	public static final int VOTE_BOARD_TYPE_YES_NO = 1;
	public static final int VOTE_BOARD_TYPE_YES_NO_RESERVED = 2;

	public static final int USER_TYPE_NORMAL = 0;
	/**
	 * Admin is 1 here, the reverse of GROUP_ROLE_ADMIN, which is 0.
	 */
	public static final int USER_TYPE_ADMIN = 1;

	/**
	 * Same numbers as TRUE and FALSE (1 and 0), though listed in the opposite order.
	 */
	public static final int ONLINE_YES = 1;
	public static final int ONLINE_NO = 0;

	/**
	 * Group roles put ADMIN at 0 and USER at 1, the reverse of USER_TYPE_*.
	 */
	public static final int GROUP_ROLE_ADMIN = 0;
	public static final int GROUP_ROLE_USER = 1;

	/**
	 * Text is 0, so an unset media type reads as text.
	 */
	public static final int MESSAGE_MEDIA_TYPE_TEXT = 0;
	public static final int MESSAGE_MEDIA_TYPE_IMAGE = 1;
	public static final int MESSAGE_MEDIA_TYPE_VOICE = 2;

	/**
	 * Each order kind has its own status list; all start at NEW = 0, and the charge, purchase and
	 * transfer lists end at PAID = 1.
	 */
	public static final int PAY_INTERNAL_TRANSFER_ORDER_STATUS_NEW = 0;
	public static final int PAY_INTERNAL_TRANSFER_ORDER_STATUS_PAID = 1;

	public static final int PAY_CHARGE_ORDER_STATUS_NEW = 0;
	public static final int PAY_CHARGE_ORDER_STATUS_PAID = 1;

	public static final int PAY_PURCHASE_ORDER_STATUS_NEW = 0;
	public static final int PAY_PURCHASE_ORDER_STATUS_PAID = 1;

	/**
	 * Withdraw statuses run from 0 to 4, so values above 1 have no match in the other order status
	 * lists.
	 */
	public static final int PAY_WITHDRAW_ORDER_STATUS_NEW = 0;
	public static final int PAY_WITHDRAW_ORDER_STATUS_SUBMITING = 1;
	public static final int PAY_WITHDRAW_ORDER_STATUS_SUBMITED = 2;
	public static final int PAY_WITHDRAW_ORDER_STATUS_CLOSED = 3;
	public static final int PAY_WITHDRAW_ORDER_STATUS_COMPLETED = 4;

	/**
	 * Three channels, 0 to 2; ALI is 0, so an unset channel reads as ALI.
	 */
	public static final int PAY_CHANNEL_ALI = 0;
	public static final int PAY_CHANNEL_WEIXIN = 1;
	public static final int PAY_CHANNEL_APPLE = 2;

	public static final int PAY_ACCOUNT_TYPE_CASH = 0;
	public static final int PAY_ACCOUNT_TYPE_COIN = 1;

	/**
	 * Numbers the four order kinds whose status lists appear above, in a different order: CHARGE
	 * 0, PURCHASE 1, INTERNAL_TRANSFER 2, WITHDRAW 3.
	 */
	public static final int PAY_ORDER_TYPE_CHARGE = 0;
	public static final int PAY_ORDER_TYPE_PURCHASE = 1;
	public static final int PAY_ORDER_TYPE_INTERNAL_TRANSFER = 2;
	public static final int PAY_ORDER_TYPE_WITHDRAW = 3;

	/**
	 * NOT_READ is 0, so an int read flag left at its default means unread.
	 */
	public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_NOT_READ = 0;

	// /////////////////////////////////////////////////////////////////////////
	// //////////////////////////////消息类型////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// //////////////////////////////PING消息////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// ping
	public static final int MESSAGE_TYPE_PING = 0;
	// pong
	public static final int MESSAGE_TYPE_PONG = 1;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////用户ID相关消息///////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// 服务器生成新节点发给客户端，同步更新时间
	public static final int MESSAGE_TYPE_WELCOME = 51;
	/**
	 * Message type numbers are not declared in value order: 53 comes before 52, and both follow
	 * WELCOME at 51, so lookups must go by value.
	 */
	public static final int MESSAGE_TYPE_INVALID_FORMAT = 53;
	public static final int MESSAGE_TYPE_INVALID_TOKEN = 52;
	// 注册用户Id请求,若未设置,直接关闭连接
	public static final int MESSAGE_TYPE_WHO_AM_I = 6;
	// 注册用户Id响应
	public static final int MESSAGE_TYPE_WHO_AM_I_REPLY = 7;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////时间同步消息//////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// 更新时间请求,消息体未定义
	public static final int MESSAGE_TYPE_TIME = 4;
	// 更新时间响应,timeUsed是serverTime至收到服务器响应时刻的时间间隔
	public static final int MESSAGE_TYPE_TIME_REPLY = 5;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////未阅读的会话消息//////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// 未阅读的会话请求,消息体未定义
	public static final int MESSAGE_TYPE_UNREADS_NUM = 2;
	// 未阅读的会话响应,(消息体中标识未阅读未对话人)
	public static final int MESSAGE_TYPE_UNREADS_NUM_REPLY = 3;

	// /////////////////////////////////////////////////////////////////////////
	// ///////////////////////推送消息////////////sendTo格式为num_cid//////////
	// /////////////////////////////////////////////////////////////////////////
	// 发送后无确认
	public static final int MESSAGE_TYPE_CHAT_PUSH = 105;
	// 推送消息确认
	public static final int MESSAGE_TYPE_CHAT_PUSH_ACK = 104;

	// /////////////////////////////////////////////////////////////////////////
	// ///////////////////////普通消息////////////sendTo格式为num_cid//////////
	// /////////////////////////////////////////////////////////////////////////
	// 发送后有确认
	public static final int MESSAGE_TYPE_CHAT = 100;
	// 普通消息确认
	public static final int MESSAGE_TYPE_CHAT_ACK_SUCCESS = 101;
	// 普通消息确认失败
	public static final int MESSAGE_TYPE_CHAT_ACK_FAIL = 103;

	// /////////////////////////////////////////////////////////////////////////
	// ///////////////////////群组申请////////////
	// /////////////////////////////////////////////////////////////////////////
	// 发送群申请
	public static final int MESSAGE_TYPE_GROUP_APPLY = 151;

	// /////////////////////////////////////////////////////////////////////////
	// ///////////////////////群组邀请////////////
	// /////////////////////////////////////////////////////////////////////////
	// 发送群邀请
	public static final int MESSAGE_TYPE_GROUP_INVITE = 152;

	// /////////////////////////////////////////////////////////////////////////
	// ///////////////////////好友申请////////////
	// /////////////////////////////////////////////////////////////////////////
	// 发送邀请
	public static final int MESSAGE_TYPE_FRIENDSHIP_APPLY = 153;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////默认的系统群组///////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	public final static int DEFAULT_GROUP_ID = 0;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////服务器类型定义///////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	public final static int SERVER_TYPE_USER = 0;

	/**
	 * Server types 0 to 4 run in order; after SERVER_TYPE_IOS_PUSH the next two are declared as 7
	 * then 6, and 5 has no name.
	 */
	public final static int SERVER_TYPE_MESSAGE = 1;

	/**
	 * IMClientServiceURL tags its message endpoints with this type (2); its other URLs get
	 * SERVER_TYPE_USER (0).
	 */
	public final static int SERVER_TYPE_MESSAGE_SHORT = 2;

	public final static int SERVER_TYPE_PAY = 3;

	public final static int SERVER_TYPE_IOS_PUSH = 4;

	public final static int SERVER_TYPE_CHOUTI_DATA = 7;

	public final static int SERVER_TYPE_RECOMMEND = 6;

}
