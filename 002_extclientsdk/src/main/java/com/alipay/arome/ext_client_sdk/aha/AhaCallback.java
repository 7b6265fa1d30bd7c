/*
 * Callback contract for a streaming request: connection and disconnection events, each response,
 * and the parameters the request sends.
 */
package com.alipay.arome.ext_client_sdk.aha;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_sdk.AromeAhaResponse;

public interface AhaCallback {
    void onConnected();

    void onDisconnected(int statusCode);

    void onResponse(AromeAhaResponse aromeAhaResponse);

    JSONObject getRequestParams();
}
