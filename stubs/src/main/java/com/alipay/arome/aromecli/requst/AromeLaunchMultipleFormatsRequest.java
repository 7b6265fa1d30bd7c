// Replacement of the Arome service client library (outside code): launches an app by scheme or by
// appId, page and query.
package com.alipay.arome.aromecli.requst;

import android.os.Bundle;

public class AromeLaunchMultipleFormatsRequest extends AromeRequest {

    public String appId;
    public String page;
    public String query;
    public String mSchemeInfo;
    public String mUserIdentity;

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("appId", appId);
        bundle.putString("page", page);
        bundle.putString("query", query);
        bundle.putString("schemeInfo", mSchemeInfo);
        bundle.putString("userIdentity", mUserIdentity);
        return bundle;
    }

    @Override
    public int requestType() {
        return 1009;
    }
}
