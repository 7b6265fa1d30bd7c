/*
 * Holds the fields of a chat request and turns them into one JSON string through toString. The
 * fields are merged into the caller's params object, and the spec JSON from AromeSpecManager is
 * attached as extInfo when it is present.
 */
package com.alipay.arome.ext_client_sdk.chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_sdk.AromeSpecManager;

import java.util.List;
import java.util.Map;

/**
 * chat options
 */
public class ChatOptions {
    public String        query;
    public List<JSONObject> locationList;
    public String        agentChannel;
    public String        reqNo;
    public String        sessionId;
    public JSONObject    params;

    @Override
    public String toString() {
        // params is created on demand and then changed in place, so these keys overwrite any
        // same-named keys the caller set, and each call rewrites the same object.
        if (params == null) {
            params = new JSONObject();
        }

        try {
            params.put("query", query);
            params.put("agentChannel", agentChannel);
            params.put("reqNo", reqNo);
            params.put("sessionId", sessionId);
            params.put("locationList", locationList);
            String specJson = AromeSpecManager.getInstance().getSpecJson();
            AromeExtLogger.info("AromeExt_Client",
                "ChatOptions toString getSpecJson " + specJson);
            if (!TextUtils.isEmpty(specJson)) {
                JSONObject extInfo = JSONObject.parseObject(specJson);
                if (extInfo != null) {
                    extInfo.put("isAddBySdk", true);
                    Map<String, String> map = extInfo.toJavaObject(Map.class);
                    params.put("extInfo", map);
                }
            }

        } catch (Exception e) {
            // A failure at any step is only logged, and the JSON that is still returned holds
            // whichever keys were put before the exception.
            AromeExtLogger.error("AromeExt_Client", "ChatOptions toString error ", e);
        }

        return params.toJSONString();
    }
}
