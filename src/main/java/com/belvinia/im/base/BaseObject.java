/*
 * Base class that shares one static Gson instance with every subclass.
 */
package com.belvinia.im.base;

import com.google.gson.Gson;

/**
 * 公共基类：为子类提供JSON解析用的gson（静态，不参与子类自身的序列化）.
 */
public class BaseObject {
    protected static final Gson gson = new Gson();
}
