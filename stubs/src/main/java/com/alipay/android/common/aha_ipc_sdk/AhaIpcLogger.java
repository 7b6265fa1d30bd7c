// Replacement of the AHA IPC client library (outside code): where the client writes its log.
package com.alipay.android.common.aha_ipc_sdk;

public interface AhaIpcLogger {
    void v(String tag, String message);

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message, Throwable throwable);

    void e(String tag, String message, Throwable throwable);
}
