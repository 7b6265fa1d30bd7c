// Replacement of the AHA IPC client library (outside code): connects to the agent service (here the
// stand-in AhaAgentService), sends it request strings and hands its replies to the listener. As
// across a process boundary, onReady and the replies arrive later, on the main thread.
package com.alipay.android.common.aha_ipc_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AhaIpcClient {

    private static final String TAG = "AhaIpcClient";

    private final Context context;
    private final AhaIpcConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AhaIpcListener listener;

    public AhaIpcClient(Context context, AhaIpcConfig config) {
        this.context = context;
        this.config = config;
    }

    public void connect(final AhaIpcListener ahaIpcListener) {
        listener = ahaIpcListener;
        if (config.logger != null) {
            config.logger.i(TAG, "connect " + config.targetPackage + "/" + config.targetService + " from " + context);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ahaIpcListener.onReady();
            }
        });
    }

    /**
     * The agent's replies reach the listener of the last connect, or its error does.
     */
    public void sendData(String data) {
        final AhaIpcListener current = listener;
        if (current == null) {
            throw new IllegalStateException("not connected");
        }
        final AhaAgentService.Reply reply = AhaAgentService.receive(data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reply.data == null) {
                    current.onError(reply.errorCode, reply.errorMessage);
                    return;
                }
                for (String item : reply.data) {
                    current.onDataReceived(item);
                }
            }
        });
    }

    public void disconnect() {
        AhaIpcListener current = listener;
        listener = null;
        if (current != null) {
            current.onDisconnected(0);
        }
    }
}
