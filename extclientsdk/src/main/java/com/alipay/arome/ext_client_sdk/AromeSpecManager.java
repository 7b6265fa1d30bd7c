/*
 * Holds one spec JSON string for the whole process; it starts empty. Reads and writes are
 * synchronized and logged. AromeChatImpl.stopChat clears it with an empty string.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alipay.arome.ext_client_api.AromeExtLogger;

public class AromeSpecManager {

    private static volatile AromeSpecManager instance;

    /**
     * Volatile and starting as "", so callers never read null unless null is set.
     */
    private volatile String specJson = "";

    public static AromeSpecManager getInstance() {
        if (instance == null) {
            synchronized (AromeSpecManager.class) {
                if (instance == null) {
                    instance = new AromeSpecManager();
                }
            }
        }
        return instance;
    }

    synchronized public void setSpecJson(String json) {
        AromeExtLogger.info("AromeExt_Client", "AromeSpecManager aromeSetSpec: setSpecJson " + (TextUtils.isEmpty(json) ? "" : json));
        specJson = json;
    }

    synchronized public String getSpecJson() {
        AromeExtLogger.info("AromeExt_Client", "AromeSpecManager aromeSetSpec: getSpecJson " + (TextUtils.isEmpty(specJson) ? "" : specJson));
        return specJson;
    }

}
