// Replacement of the Arome service client library (outside code): asks for the logged-in user.
package com.alipay.arome.aromecli.requst;

public class AromeGetUserInfoRequest extends AromeRequest {

    @Override
    public int requestType() {
        return 1002;
    }
}
