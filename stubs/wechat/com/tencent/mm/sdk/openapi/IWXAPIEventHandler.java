package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stands in for the WeChat SDK's IWXAPIEventHandler (com.tencent.mm.sdk.openapi), which no
 * registry serves: receives the requests and answers that IWXAPI.handleIntent finds in an intent.
 */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
