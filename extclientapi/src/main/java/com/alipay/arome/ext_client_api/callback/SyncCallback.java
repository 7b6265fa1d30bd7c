/*
 * Its only method signals sync success; the failure code and text are constants that no method
 * here uses.
 */
package com.alipay.arome.ext_client_api.callback;

public interface SyncCallback {

  int CODE_SUCCESS = 0;

  int CODE_FAILURE = 1;

  String MSG_SYNC_INVALID = "caller invalid , please init first";

  void onSyncSuccess();
}
