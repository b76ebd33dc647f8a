/*
 * Process-wide mutable static holders for the app key, secret and space.
 */
package com.duanqu.qupai.common;

public class AppConfig {
    public static String appkey;
    public static String appSecret;
    public static String space;
}
