/*
 * Static entry points for chat that hold no state: each method forwards to the AromeChatImpl
 * method of the same name with its arguments. The no-argument stopChat passes empty strings as
 * both the session id and the request id.
 */
package com.alipay.arome.ext_client_sdk;

import com.alipay.arome.ext_client_sdk.chat.ChatCallback;
import com.alipay.arome.ext_client_sdk.chat.ChatOptions;

public class AromeChatApi {

    public static void chat(ChatOptions chatOptions, ChatCallback chatCallback) {
        AromeChatImpl.chat(chatOptions, chatCallback);
    }

    public static void chatSync(ChatCallback chatCallback) {
        AromeChatImpl.chatSync(chatCallback);
    }

    public static void chatResp(String content, ChatCallback chatCallback) {
        AromeChatImpl.chatResp(content, chatCallback);
    }

    public static void stopChat() {
        AromeChatImpl.stopChat("", "");
    }

    public static void stopChat(String sessionId, String requestId) {
        AromeChatImpl.stopChat(sessionId, requestId);
    }

    public static void release() {
        AromeChatImpl.release();
    }

}
