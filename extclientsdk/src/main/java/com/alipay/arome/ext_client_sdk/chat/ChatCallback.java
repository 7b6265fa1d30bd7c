/*
 * Declares the one callback that delivers chat results as an AromeChatResponse, and holds shared
 * string constants for the chat type, text items, and error codes and messages.
 */
package com.alipay.arome.ext_client_sdk.chat;

import com.alipay.arome.ext_client_sdk.AromeChatResponse;

/**
 * ChatCallback
 */
public interface ChatCallback {
    String CHAT                  = "chat";
    String ITEM_TYPE_TEXT        = "text";
    String ERROR_USER_NOT_LOGIN  = "USER_NOT_LOGIN";
    String ERROR_INVALID_PARAMETER  = "INVALID_PARAMETER";
    String MSG_INVALID_SESSION_ID = "invalid sessionId!";


    /**
     * 对话响应回调
     *
     * @param response 响应参数
     */
    void onResponse(AromeChatResponse response);
}
