// Replacement of the Arome service client library (outside code): the service's reply.
package com.alipay.arome.aromecli.response;

public class AromeResponse {

    public boolean success;
    public int code;
    public String message;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + ", code=" + code
                + ", message='" + message + "'}";
    }
}
