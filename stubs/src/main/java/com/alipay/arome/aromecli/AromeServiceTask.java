// Replacement of the Arome service client library (outside code): the callback type of a service call.
package com.alipay.arome.aromecli;

public class AromeServiceTask {

    /**
     * Receives the service's reply: the callback's own response type for a request, the pushed
     * text for a remote callback.
     */
    public interface Callback<T> {
        void onCallback(T result);
    }
}
