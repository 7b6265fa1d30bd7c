/*
 * Reports an SPM event by copying the seed id, seed type, extra info and behaviour strings into
 * the base request Bundle under keys equal to their field names.
 */
package com.alipay.arome.ext_client_sdk.request;

import android.os.Bundle;

import com.alipay.arome.aromecli.requst.AromeRequest;

public class AromeReportSpmRequest extends AromeRequest {


    public String seedId;

    public String seedType;

    public String extInfo;

    public String behaviour;

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("seedId", this.seedId);
        bundle.putString("seedType", this.seedType);
        bundle.putString("extInfo", this.extInfo);
        bundle.putString("behaviour", this.behaviour);

        return bundle;
    }

    /**
     * The code 1007 is unique among these request classes.
     */
    public int requestType() {
        return 1007;
    }
}
