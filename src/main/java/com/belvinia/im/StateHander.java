/*
 * Called by IMClient with MESSAGE_TYPE_INVALID_TOKEN when the server rejects the token.
 */
package com.belvinia.im;

public interface StateHander {
    /**
     * token异常处理 .
     */
    void stateChage(int status);
}
