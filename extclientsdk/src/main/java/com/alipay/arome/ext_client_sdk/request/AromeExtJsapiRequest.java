/*
 * Carries a JSAPI name and its params string as a request, adding both to the base request Bundle
 * under the keys "name" and "params".
 */
package com.alipay.arome.ext_client_sdk.request;

import android.os.Bundle;

import com.alipay.arome.aromecli.requst.AromeRequest;

public class AromeExtJsapiRequest extends AromeRequest {


    /**
     * request name
     */
    public  String name;
    /**
     * jsapi params
     */
    public String params;

    @Override
    public Bundle requestParam() {

        Bundle bundle =  super.requestParam();
        bundle.putString("name",this.name);
        bundle.putString("params",this.params);

        return bundle;
    }

    /**
     * The code 1005 differs from the codes returned by the other request classes here.
     */
    public int requestType() {
        return 1005;
    }


}
