// Replacement of the Arome service client library (outside code): a request to the service app.
package com.alipay.arome.aromecli.requst;

import android.os.Bundle;

public abstract class AromeRequest {

    /**
     * The parameters sent with the request; subclasses add their fields.
     */
    public Bundle requestParam() {
        return new Bundle();
    }

    /**
     * Tells the service which request this is.
     */
    public abstract int requestType();
}
