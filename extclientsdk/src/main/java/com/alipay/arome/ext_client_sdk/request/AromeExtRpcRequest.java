/*
 * Describes an RPC call as an operation type plus a request data string, both added to the base
 * request Bundle under keys equal to their field names.
 */
package com.alipay.arome.ext_client_sdk.request;

import android.os.Bundle;

import com.alipay.arome.aromecli.requst.AromeRequest;

/**
 * RPC request
 */
public class AromeExtRpcRequest extends AromeRequest {


    /**
     * request name
     */
    public  String operationType;
    /**
     * request parameter
     */
    public String requestData;

    @Override
    public Bundle requestParam() {

        Bundle bundle =super.requestParam();
        bundle.putString("operationType",this.operationType);
        bundle.putString("requestData",this.requestData);

        return bundle;
    }

    /**
     * The code 1003 differs from the codes 1004 to 1007 used by the other request classes here.
     */
    public int requestType() {
        return 1003;
    }


}
