package com.alipay.arome.ext_client_sdk.response;

import com.alipay.arome.aromecli.response.AromeResponse;

/**
 * The service's reply to a ChatRequest: code 0 with the chat JSON as message, or an error code.
 */
public class ChatResponse extends AromeResponse {
}
