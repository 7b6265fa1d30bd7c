/*
 * Receives a message together with a status code; the code constants defined here are 0, 1 and 2.
 */
package com.alipay.arome.ext_client_api.callback;

public interface BizCallback {

  int CODE_SUCCESS = 0;

  int CODE_FAILED = 1;

  int CODE_INVALID = 2;

  void onReceivedMessage(int code, String message);
}
