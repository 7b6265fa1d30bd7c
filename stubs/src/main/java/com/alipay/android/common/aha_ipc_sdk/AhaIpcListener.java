// Replacement of the AHA IPC client library (outside code): what the agent service sends back.
package com.alipay.android.common.aha_ipc_sdk;

public interface AhaIpcListener {
    void onReady();

    void onDataReceived(String data);

    void onError(int errorCode, String errorMessage);

    void onDisconnected(int code);
}
