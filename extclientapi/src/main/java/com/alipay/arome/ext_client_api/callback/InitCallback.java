/*
 * Reports the init result through a single method that takes a code and a text.
 */
package com.alipay.arome.ext_client_api.callback;

public interface InitCallback {

  int CODE_SUCCESS = 0;
  int CODE_FAILURE = 1;
  /**
   * Fixed texts naming failure causes: changed device info, a call made before init, the service
   * missing or an account load error, and a lost service connection.
   */
  String MSG_DEVICE_INFO_CHANGED = "caller invalid , device info changed!";
  String MSG_CALLING_INVALID = "caller invalid , please init first";
  String MSG_AROME_ERROR = "service apk not installed or load account status error";
  String MSG_SERVICE_DISCONNECTED = "service apk disconnected, please reInit";

  void onReceivedResult(int code, String result);
}
