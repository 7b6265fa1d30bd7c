// Replacement of the Arome service client library (outside code): a card's SPM report.
package com.alipay.arome.aromecli.requst;

import android.os.Bundle;

public class AromeParkingAssistantCardSpmRequest extends AromeRequest {

    public String mSpmName;
    public String mSpmExtInfo;
    public boolean mIsExposure;

    @Override
    public Bundle requestParam() {
        Bundle bundle = super.requestParam();
        bundle.putString("spmName", mSpmName);
        bundle.putString("spmExtInfo", mSpmExtInfo);
        bundle.putBoolean("isExposure", mIsExposure);
        return bundle;
    }

    @Override
    public int requestType() {
        return 1010;
    }
}
