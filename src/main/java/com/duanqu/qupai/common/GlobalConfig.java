/*
 * Reads and writes string, int and boolean settings in one private SharedPreferences file named by
 * GLOBALSETTING, using the Context passed to the constructor. Every getter and setter reopens that
 * file by name, so instances share no state beyond the stored file and can be created freely.
 * Writes go through commit, which finishes before the method returns.
 */
package com.duanqu.qupai.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局变量存储
 */
public class GlobalConfig {
    private static final String GLOBALSETTING="qupai.minisdk.auth_setting"; //存放在shareprument 中的文件名称
    /**
     * Key names offered to callers for auth error details and client info; nothing in this class
     * reads or writes them itself.
     */
    public static final String QUPAI_MINISDK_AUTH_ERROR_CODE="qupai.minisdk.auth.error.code";
    public static final String QUPAI_MINISDK_AUTH_ERROR_MESSAGE="qupai.minisdk.auth.error.message";
    public static final String QUPAI_MINISDK_CLIENT_INFO = "qupai.minisdk.client.info";
    private Context context;
    public GlobalConfig(Context context)
    {
        this.context=context;
    }

    /**
     * 通过key值取得储存在globalConfig里面的值
     * @param key
     * @param defaultV 默认值
     * @return
     */
    public String getStringGlobalItem(String key,String defaultV)
    {

        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);

        // Returns defaultV when the key is absent; SharedPreferences throws ClassCastException if
        // the key holds a value of another type.
        return sharedPreferences.getString(key, defaultV);
    }

    /**
     * 通过key值取得储存在globalConfig里面的值
     * @param key
     * @param defaultV  默认值
     * @return
     */
    public boolean getBooleanGlobalItem(String key,boolean defaultV)
    {

        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key,defaultV);
    }

    /**
     * 通过key值取得储存在globalConfig里面的值
     * @param key
     * @param defaultV  默认值
     * @return
     */
    public int getIntGlobalItem(String key,int defaultV)
    {

        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
      return  sharedPreferences.getInt(key,defaultV);
    }

    /**
     * 储存基本变量到存储器
     * @param key
     * @param value
     */
    public void saveGlobalConfigItem(String key,String value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }

    /**
     * 储存基本变量到存储器
     * @param key
     * @param value
     */
    public void saveGlobalConfigItem(String key,int value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    /**
     * 储存基本变量到存储器
     * @param key
     * @param value
     */
    public void saveGlobalConfigItem(String key,boolean value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All three overloads write to the same file, so saving a key with a new type replaces the
        // old value, and the matching typed getter must be used to read it.
        editor.putBoolean(key, value);
        editor.commit();
    }


}
