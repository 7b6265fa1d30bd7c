package com.alipay.arome.ext_client_sdk;

import com.alipay.arome.ext_client_sdk.aha.AhaCallback;

/**
 * arome aha api
 */
public class AromeAhaApi {

    /**
     * Without a callback no data returned by the server is received.
     * @param ahaCallback aha callback
     */
    public static void setAhaCallback(AhaCallback ahaCallback) {
        // Set this before sending; without it, errors and invalid-parameter results are not
        // reported.
        AHAServiceImpl.getInstance().setAhaCallback(ahaCallback);
    }


    /**
     * Sends a request to the server.
     * @param requestData request data
     */
    public static void sendAhaRequest(String requestData) {
        AHAServiceImpl.getInstance().sendAhaRequest(requestData);
    }

    /**
     * Disconnects from the server.
     *
     * @hide
     */
    public static void disConnect() {
        // Ends the process and resets the connection state to disconnected.
        AHAServiceImpl.getInstance().disconnect();
    }

    /**
     * Releases the extension.
     */
    public static void release(){
        AromeChatImpl.release();
    }

}
