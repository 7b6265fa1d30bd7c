/*
 * Static entry points that forward to the AHAServiceImpl singleton or to AromeChatImpl. Setting
 * the callback also calls AromeChatImpl.chatSync with null.
 */
package com.alipay.arome.ext_client_sdk;

import com.alipay.arome.ext_client_sdk.aha.AhaCallback;

public class AromeAhaApi {
    public static void setAhaCallback(AhaCallback callback) {
        AHAServiceImpl.getInstance().setAhaCallback(callback);
        AromeChatImpl.chatSync(null);
    }

    public static void sendAhaRequest(String request) {
        AHAServiceImpl.getInstance().sendAhaRequest(request);
    }

    public static void disConnect() {
        AHAServiceImpl.getInstance().disconnect();
    }

    public static void release() {
        AromeChatImpl.release();
    }

}
