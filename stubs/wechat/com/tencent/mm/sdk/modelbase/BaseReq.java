package com.tencent.mm.sdk.modelbase;

/**
 * Stands in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase), which no registry
 * serves: the common part of a request sent to WeChat.
 */
public abstract class BaseReq {

    public String transaction;

    /**
     * @return whether the request carries what WeChat needs to handle it
     */
    public abstract boolean checkArgs();
}
