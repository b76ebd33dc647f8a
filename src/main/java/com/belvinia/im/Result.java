/*
 * A generic holder for a server reply: an int result code and a payload of type T, both read and
 * written through plain accessors.
 */
package com.belvinia.im;

/**
 * 服务器HTTP接口的统一返回：code 为结果码（请求失败时为HTTP状态码，如 {"code":503}），resp 为返回内容.
 */
public class Result<T> {
    private int code;
    private T   resp;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getResp() {
        return resp;
    }

    public void setResp(T resp) {
        this.resp = resp;
    }
}
