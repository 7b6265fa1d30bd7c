/*
 * Sends a native event by name with one string parameter, writing both into the base request
 * Bundle under "extNativeEventName" and "extNativeEventParam".
 */
package com.alipay.arome.ext_client_sdk.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.arome.aromecli.requst.AromeRequest;

/**
 * AromeExtNotifyNativeRequest
 */
public class AromeExtNotifyNativeRequest extends AromeRequest {


    /**
     * event name
     */
    public  String eventName;
    /**
     * request parameter
     */
    public String param;

    public int requestType() {
        return 1006;
    }

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("extNativeEventName", this.eventName);
        bundle.putString("extNativeEventParam", this.param);

        return bundle;
    }

    /**
     * A request is valid only when eventName is non-null and non-empty. param is not checked and
     * may be null.
     */
    public boolean isValid(){

        return !TextUtils.isEmpty( this.eventName );
    }

}
