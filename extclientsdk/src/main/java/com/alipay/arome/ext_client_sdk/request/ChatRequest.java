/*
 * Wraps a chat type and an options string into the base request Bundle under the keys "chatType"
 * and "options".
 */
package com.alipay.arome.ext_client_sdk.request;

import android.os.Bundle;

import com.alipay.arome.aromecli.requst.AromeRequest;

/**
 * ChatRequest
 */
public class ChatRequest extends AromeRequest {

    public String options;

    public String chatType;

    /**
     * The code 1004 differs from the codes returned by the other request classes here.
     */
    public int requestType() {
        return 1004;
    }

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("chatType", this.chatType);
        bundle.putString("options", this.options);
        return bundle;
    }
}
