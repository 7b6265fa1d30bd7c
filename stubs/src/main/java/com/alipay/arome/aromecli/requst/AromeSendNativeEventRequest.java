// Replacement of the Arome service client library (outside code): a native event for the service app.
package com.alipay.arome.aromecli.requst;

import android.os.Bundle;

public class AromeSendNativeEventRequest extends AromeRequest {

    public String eventName;
    public String eventData;

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("eventName", eventName);
        bundle.putString("eventData", eventData);
        return bundle;
    }

    @Override
    public int requestType() {
        return 1008;
    }
}
