/*
 * Callback with one success method and one error method that carries a code and a message.
 */
package com.alipay.arome.ext_client_api.callback;

public interface AromeExtInitCallback {

  public void onInitSuccess();

  public void onInitError(int errorCode, String errorMessage);
}
