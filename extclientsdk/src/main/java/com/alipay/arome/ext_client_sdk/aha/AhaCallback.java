/*
 * Interface for receiving chat responses, connect and disconnect events (with an integer code),
 * and supplying request parameters as JSON.
 */
package com.alipay.arome.ext_client_sdk.aha;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_sdk.AromeChatResponse;

public interface AhaCallback {
    void onResponse(AromeChatResponse response);

    void onConnected();

    void onDisconnected(int code);

    JSONObject getRequestParams();
}
