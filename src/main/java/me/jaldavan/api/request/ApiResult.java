/*
 * Holds the outcome of one ApiTask: a numeric code, where only 200 counts as success, an optional
 * message and JSON text, and a Bundle of typed extras that request code fills and listeners read.
 * Most setters return this so that calls can be chained.
 */
package me.jaldavan.api.request;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;

public class ApiResult {
    private int code;
    /**
     * extras starts empty. Getters for keys never put return their defaults (0, false or ""), and
     * the list and parcelable getters return null.
     */
    private Bundle extras = new Bundle();
    private boolean success = false;
    private String message;
    private String json;

    /**
     * A missing key, or one mapped to null, gives "" instead of null.
     */
    public String getString(String key) {
        return extras.getString(key, "");
    }

    /**
     * success is derived only here, so it follows the last code set: 200 gives true, and any other
     * value, such as -1, -2, 9998 or 20006, gives false.
     */
    public ApiResult setCode(int code) {
        this.code = code;
        success = code == 200;
        return this;
    }

    public ApiResult putFloat(String key, float value) {
        extras.putFloat(key, value);
        return this;
    }

    public ApiResult putInt(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public ApiResult putLong(String key, long value) {
        extras.putLong(key, value);
        return this;
    }

    public ApiResult putParcelable(String key, Parcelable value) {
        extras.putParcelable(key, value);
        return this;
    }

    public ApiResult putString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public ApiResult putParcelableList(String key, ArrayList<? extends Parcelable> value) {
        extras.putParcelableArrayList(key, value);
        return this;
    }

    /**
     * Unlike the other put methods it returns void, so it cannot be chained.
     */
    public void putBoolean(String key, boolean value) {
        extras.putBoolean(key, value);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public int getInt(String key) {
        return extras.getInt(key, 0);
    }

    public int getIntWithDefault(String key, int defValue) {
        return extras.getInt(key, defValue);
    }

    public String getStringWithDefault(String key, String defValue) {
        return extras.getString(key, defValue);
    }

    public ApiResult putStringList(String key, ArrayList<String> value) {
        extras.putStringArrayList(key, value);
        return this;
    }

    public boolean getBooleanWithDefault(String key, boolean defValue) {
        return extras.getBoolean(key, defValue);
    }

    public float getFloat(String key) {
        return extras.getFloat(key, 0);
    }

    public String getMessage() {
        return message;
    }

    public <T extends Parcelable> T getParcelable(String key) {
        return extras.getParcelable(key);
    }

    public ArrayList<String> getStringList(String key) {
        return extras.getStringArrayList(key);
    }

    /**
     * Bundle returns null for a missing key, so readers of "list" must handle null, for example
     * when a search succeeds without data.
     */
    public <T extends Parcelable> ArrayList<T> getParcelableList(String key) {
        return extras.getParcelableArrayList(key);
    }


    public boolean getBoolean(String key) {
        return extras.getBoolean(key, false);
    }


    public ApiResult setMessage(String msg) {
        this.message = msg;
        return this;
    }

    @WorkerThread
    public ApiResult setJson(String json) {
        this.json = json;
        return this;
    }
}
