/*
 * Builds the JSON text for one streaming message request. toJson puts the public fields into an
 * envelope with version, url, meta, a header map and a JSON-RPC payload whose message carries the
 * query as a single text part. The caller's params become the payload metadata, after reqNo and
 * sessionId are filled into its extInfo. params is changed in place, so a later call on the same
 * object sees what earlier calls wrote into it.
 */
package com.alipay.arome.ext_client_sdk.aha;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_sdk.AromeEnvironments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AhaRequest {
    public String query;
    public String sessionId;
    public String reqNo;
    public String url;
    public String authorization;
    public List<JSONObject> locationList;
    public JSONObject params;

    /**
     * userKey is used only in the x-oagw-userid header; the environment's product id fills appId,
     * openChannelCode and x-oagw-open-channel-code.
     */
    public String toJson(String userKey) {
        JSONObject out = new JSONObject();
        // The object created here is kept in the field, so the extInfo written below stays in
        // params after the call returns.
        if (params == null) {
            params = new JSONObject();
        }
        try {
            out.put("version", "2.0");
            out.put("url", url);
            String productId = AromeEnvironments.getInstance().getProductId() + "";

            Map<String, String> meta = new HashMap<>();
            meta.put("protocol", "A2A");
            meta.put("protocolVersion", "0.3.0");
            meta.put("appId", productId);
            meta.put("channel", "openapi");
            out.put("meta", meta);

            //header
            Map<String, String> header = new HashMap<>();
            header.put("A2A-Version", "0.3.0");
            header.put("Authorization", authorization);
            header.put("openChannelCode", productId);
            header.put("x-oagw-userid", userKey);
            // The timestamp is read on each call, so two calls for the same request produce
            // different header values.
            header.put("x-oagw-timestamp", System.currentTimeMillis() + "");
            header.put("x-oagw-open-channel-code", productId);
            out.put("header", header);
            Map<String, Object> payload = new HashMap<>();
            // reqNo is both the JSON-RPC id and the messageId, while sessionId becomes the message
            // contextId.
            payload.put("id", reqNo);
            payload.put("method", "message/stream");
            payload.put("jsonrpc", "2.0");

            //message
            List<Map<String, String>> parts = new ArrayList<>();
            Map<String, String> part = new HashMap<>();
            part.put("text", query);
            part.put("kind", "text");
            parts.add(part);

            Map<String, Object> message = new HashMap<>();
            message.put("messageId", reqNo);
            message.put("role", "user");
            message.put("parts", parts);
            message.put("contextId", sessionId);
            message.put("kind", "message");

            //metadata
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("locationList", locationList);
            // Keys the caller already set in extInfo are kept and only missing reqNo or sessionId
            // are added, so a second call after reqNo changes still carries the old reqNo there.
            JSONObject extInfo = params.getJSONObject("extInfo");
            if (extInfo != null) {
                if (!extInfo.containsKey("reqNo")) {
                    extInfo.put("reqNo", reqNo);
                }
                if (!extInfo.containsKey("sessionId")) {
                    extInfo.put("sessionId", sessionId);
                }
            } else {
                extInfo = new JSONObject();
                extInfo.put("reqNo", reqNo);
                extInfo.put("sessionId", sessionId);
            }
            params.put("extInfo", extInfo);
            // putAll runs after locationList is added, so a locationList key inside params
            // replaces the field's value.
            metaData.putAll(params);

            Map<String, Object> resultParams = new HashMap<>();
            resultParams.put("message", message);
            resultParams.put("metadata", metaData);
            payload.put("params", resultParams);
            out.put("payload", payload);
        } catch (Exception e) {
            AromeExtLogger.error("AromeExt_Client", "AhaRequest toString error ", e);
        }
        return out.toJSONString();
    }

}
