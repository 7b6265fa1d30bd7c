// Replacement of the Arome service client library (outside code): asks the service app to log in.
package com.alipay.arome.aromecli.requst;

public class AromeLoginRequest extends AromeRequest {

    @Override
    public int requestType() {
        return 1001;
    }
}
