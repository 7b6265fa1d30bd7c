/*
 * Maps each bizType string to the handler for that push message; lookups give null before init has
 * run and for any unknown type, and calling init again replaces the package handler with one bound
 * to the new receiver.
 */
package com.alipay.arome.ext_client_sdk;

import androidx.annotation.Nullable;

import com.alipay.arome.ext_client_api.callback.MessageRecevier;

import java.util.HashMap;
import java.util.Map;

class BizCallbackProcessFactory {


    static private Map<String, IBizCallbackProcess> sMap = new HashMap<>();

    static synchronized void init(MessageRecevier recevier) {
        sMap.put("WIDGET-CONTENT-PUSH", new IBizCallbackProcess.WidgetContentPushBizCallBackProcess());
        sMap.put("WIDGET-PACKAGE-PUSH", new IBizCallbackProcess.WidgetPackageBizCallbackProcess(recevier));
        sMap.put("loginStatus", new IBizCallbackProcess.LoginStatusChangeBizCallbackProcess());
    }
    @Nullable
    static synchronized IBizCallbackProcess getBizCallbackProcess(String bizType) {
        return sMap.get(bizType);
    }
}
