/*
 * Defines a fixed set of named URL templates as shared instances, each with a numeric code in
 * steps of ten and the server type it targets; the private constructors keep code outside this
 * class from making more. The %s slots are filled by ServiceURL.generateUrl with host, then port,
 * then any further values in order. Templates built without a type argument get
 * Constant.SERVER_TYPE_USER.
 */
package com.belvinia.im.config;

public class IMClientServiceURL extends ServiceURL {

    public static final IMClientServiceURL ABOUT = new IMClientServiceURL(
            10, "http://%s:%s/about");

    public static final IMClientServiceURL HOME = new IMClientServiceURL(
            20, "http://%s:%s");

    public static final IMClientServiceURL PING = new IMClientServiceURL(
            30, "http://%s:%s/ping");

    public static final IMClientServiceURL STOP = new IMClientServiceURL(
            40, "http://%s:%s/admin/api/internal/stop?c=%s&cid=%s");

    public static final IMClientServiceURL SET_LOG_LEVEL = new IMClientServiceURL(
            50, "http://%s:%s/admin/api/internal/params/log_level");

    public static final IMClientServiceURL ALLOC_CLIENT_KEY = new IMClientServiceURL(
            60, "http://%s:%s/admin/api/internal/alloc_client_key");

    public static final IMClientServiceURL SEND_MESSAGE = new IMClientServiceURL(
            70, "http://%s:%s/m/api/internal/send_message", Constant.SERVER_TYPE_MESSAGE_SHORT);

    public static final IMClientServiceURL MESSAGES = new IMClientServiceURL(
            80, "http://%s:%s/m/api/internal/messages?c=%s&cid=%s", Constant.SERVER_TYPE_MESSAGE_SHORT);

    public static final IMClientServiceURL UNACKED_MESSAGE = new IMClientServiceURL(
            90, "http://%s:%s/m/api/internal/messages/unacked?c=%s&cid=%s", Constant.SERVER_TYPE_MESSAGE_SHORT);

    private IMClientServiceURL(int code, String url, int serviceTyp) {
	super(code, url, serviceTyp);
    }

    private IMClientServiceURL(int code, String url) {
	super(code, url, Constant.SERVER_TYPE_USER);
    }
}
