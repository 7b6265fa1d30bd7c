/*
 * Holds the fields of one chat request and serializes them into a JSON envelope with version, url,
 * meta, header and payload sections. Only the "message/stream" method gets a params block with the
 * user message and metadata. Serializing also changes the object: it creates params if null and
 * writes an extInfo entry into it.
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

    public String reqNo;
    public String url;
    public String query;
    public String authorization;
    public String sessionId;
    public List<JSONObject> locationList;

    /**
     * 业务方特有的字段以及需要透传到Aha METADATA的字段，通过这个字段来传递
     */
    public JSONObject params;

    /**
     * Defaults to the "message/stream" method, so the payload always includes the message and
     * metadata.
     */
    public String toJson(String userKey) {

        return toJson(userKey, "message/stream");

    }

    public String toJson(String userKey, String method) {

        JSONObject root = new JSONObject();
        // The new params object is stored on the instance, so after any call the field is no
        // longer null.
        if (params == null) {
            params = new JSONObject();
        }
        try {
            root.put("version", "2.0");
            root.put("url", this.url);

            Map<String, String> meta = new HashMap<>();
            meta.put("protocol", "A2A");
            meta.put("protocolVersion", "0.3.0");
            meta.put("appId", AromeEnvironments.getInstance().getProductId()+"");
            meta.put("channel", "openapi");
            root.put("meta", meta);

            Map<String, String> header = new HashMap<>();
            // The product id is sent twice, as openChannelCode and x-oagw-open-channel-code;
            // concatenating it with an empty string turns it into text.
            String productId =  AromeEnvironments.getInstance().getProductId() + "";
            header.put("A2A-Version", "0.3.0");
            header.put("x-aha-appId", "MICLAW_Android");
            header.put("Authorization", this.authorization);
            header.put("openChannelCode", productId);
            header.put("x-oagw-userid", userKey);
            // The timestamp is read on every call, so two serializations of the same request
            // differ.
            header.put("x-oagw-timestamp", System.currentTimeMillis() + "");
            header.put("x-oagw-open-channel-code", productId);
            root.put("header", header);

            Map<String, Object> payload = new HashMap<>();
            payload.put("id", reqNo);
            payload.put("method", method);
            payload.put("jsonrpc", "2.0");
            // Any other method produces a payload with only id, method and jsonrpc, and no params.
            if ("message/stream".equals(method)){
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

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("locationList", locationList);


                // Keys already in a caller's extInfo are kept; only a missing reqNo or sessionId
                // is filled in from this request's fields.
                JSONObject extInfo = this.params.getJSONObject("extInfo");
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
                // All params entries, extInfo included, are merged after locationList, so a params
                // key named locationList would replace it.
                metadata.putAll(params);

                Map<String, Object> payloadParams = new HashMap<>();
                payloadParams.put("message", message);
                payloadParams.put("metadata", metadata);
                payload.put("params", payloadParams);
            }
            root.put("payload", payload);
        }catch (Exception e){
            AromeExtLogger.error("AromeExt_Client", "AhaRequest toString error ", e);
        }
        return root.toJSONString();
    }
}
