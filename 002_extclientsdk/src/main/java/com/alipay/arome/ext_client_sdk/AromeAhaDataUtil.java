/*
 * Prepares outgoing request JSON and turns each received reply JSON into the chat payload handed
 * to the SDK callbacks. appendRequestData edits the caller's request in place. It stamps the
 * product id and a millisecond timestamp into meta and header, and stores the message's contextId
 * as the session id on the AHAServiceImpl singleton. It also fills reqNo and sessionId into
 * payload.params.metadata.extInfo when they are missing. coverToChatResponse parses one received
 * message into passData (reqNo, sessionId, extInfo and a chatList of NATIVE, TTS and optional CUBE
 * items) and trims a raw copy, then signals onProcessEnd and passes both to
 * AromeChatImpl.handleCallback.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;

/**
 * Package-private holder of static helpers; it keeps no state of its own and reads or writes
 * session data only through the AHAServiceImpl singleton.
 */
class AromeAhaDataUtil {

    /**
     * Log tag shared by every message this class writes through AromeExtLogger.
     */
    private static final String TAG = "AHAServiceImpl_AromeAhaDataUtil";

    /**
     * 补充请求的公共参数和会话信息
     * @param reqObject
     */
    public static void appendRequestData(JSONObject reqObject) {
        H5Utils.getString(reqObject, "url");
        // Both objects are edited and put back below, so the caller's request must already contain
        // a meta and a header object.
        JSONObject meta = reqObject.getJSONObject("meta");
        JSONObject header = reqObject.getJSONObject("header");

        // Concatenating with an empty string turns the product id into text whatever its type,
        // e.g. 12 becomes "12"; the same string feeds meta.appId and two header fields.
        String productId = AromeEnvironments.getInstance().getProductId() + "";
        meta.put("appId", productId);
        header.put("openChannelCode", productId);

        // Milliseconds since the epoch as a decimal string, taken when this method runs, so each
        // send gets a fresh value.
        header.put("x-oagw-timestamp", System.currentTimeMillis() + "");
        header.put("x-oagw-open-channel-code", productId);

        // Putting the objects back ensures the edits land in the request even when the getter
        // returned a converted object rather than the stored one.
        reqObject.put("meta", meta);
        reqObject.put("header", header);
        JSONObject payload = reqObject.getJSONObject("payload");
        // Every level of payload.params.message is optional; a missing level ends the method
        // quietly, leaving only the meta and header changes.
        if (payload != null) {
            JSONObject params = payload.getJSONObject("params");
            if (params != null) {
                JSONObject message = params.getJSONObject("message");
                JSONObject metadata = params.getJSONObject("metadata");
                if (message != null) {
                    String messageId = H5Utils.getString(message, "messageId");
                    String contextId = H5Utils.getString(message, "contextId");
                    // A null or empty contextId is rejected by sending an Error (success false,
                    // code 1, INVALID_PARAMETER) to the AHA callback. The method then returns
                    // before the session id is set, although meta and header are already stamped.
                    if (TextUtils.isEmpty(contextId)) {
                        AromeExtLogger.error(TAG, "sendAhaRequest params missing");
                        if (AHAServiceImpl.getInstance().getAhaCallback() != null) {
                            AHAServiceImpl.getInstance().getAhaCallback().onResponse(new AromeAhaResponse.Error(false, 1,
                                "INVALID_PARAMETER", "INVALID_PARAMETER"));
                        }
                        return;
                    }
                    // Stored before metadata is checked, so the session id is updated even when
                    // the request carries no metadata.
                    AHAServiceImpl.getInstance().setsSessionId(contextId);
                    if (metadata != null) {
                        JSONObject extInfo = metadata.getJSONObject("extInfo");
                        if (extInfo == null) {
                            extInfo = new JSONObject();
                        }
                        // Existing values win and only missing keys are filled. For example,
                        // extInfo {"reqNo":"a"} with messageId "m1" and contextId "c1" becomes
                        // {"reqNo":"a","sessionId":"c1"}.
                        if (!extInfo.containsKey("reqNo")) {
                            extInfo.put("reqNo", messageId);
                        }
                        if (!extInfo.containsKey("sessionId")) {
                            extInfo.put("sessionId", contextId);
                        }

                        // Each edited level is put back into its parent, from the inside outward,
                        // up to the request itself.
                        metadata.put("extInfo", extInfo);
                        params.put("metadata", metadata);
                        payload.put("params", params);
                        reqObject.put("payload", payload);
                    }
                }
            }
        }
    }

    /**
     * Converts one received message and reports it. passData gets the compact chat form, and
     * outObj gets the original with card fields trimmed. The success flag ends up false when
     * parsing throws or when the response has an error member.
     */
    public static void coverToChatResponse(String receivedData, BizCallback bizCallback) {
        JSONObject passData = new JSONObject();

        // state stays empty unless the result carries a status. That matters at the end, where
        // only "submitted" and "working" hold back the success notice.
        String errorCode = "";
        String state = "";
        boolean isSuccess = true;

        // Starts empty so that input which does not parse is passed on as "{}".
        JSONObject outObj = new JSONObject();
        try {

            JSONObject orgObj = H5Utils.parseObject(receivedData);
            if (orgObj != null) {
                // outObj is the raw copy passed on at the end; the card trimming below edits it by
                // walking its own nested path rather than the objects read here.
                outObj = (JSONObject) orgObj.clone();
                // response, result, error, artifact and status are each read as a string and
                // parsed again before use.
                JSONObject response = H5Utils.parseObject(orgObj.getString("response"));
                if (response != null) {

                    String chatId = H5Utils.getString(response, "id");

                    JSONObject result = H5Utils.parseObject(response.getString("result"));
                    JSONObject error = H5Utils.parseObject(response.getString("error"));

                    // result and error are checked independently, so a message carrying both fills
                    // passData and is still reported as failed.
                    if (result != null) {
                        H5Utils.getBoolean(result, "append", false);
                        JSONObject artifact = H5Utils.parseObject(result.getString("artifact"));
                        String sessionId = H5Utils.getString(result, "contextId");
                        String kind = H5Utils.getString(result, "kind");
                        boolean lastChunk = H5Utils.getBoolean(result, "lastChunk", false);
                        boolean finalBoolean = H5Utils.getBoolean(result, "final", false);
                        JSONObject statusObj = H5Utils.parseObject(result.getString("status"));
                        H5Utils.parseObject(result.getString("metadata"));
                        // reqNo comes from the response id and sessionId from result.contextId,
                        // mirroring the names appendRequestData writes on the way out.
                        passData.put("reqNo", chatId);
                        passData.put("sessionId", sessionId);
                        JSONObject extInfo = new JSONObject();
                        extInfo.put("kind", kind);
                        // final is copied only when the key is present, so an absent flag is left
                        // out rather than sent as false.
                        if (result.containsKey("final")) {
                            extInfo.put("final", finalBoolean);
                        }

                        if (statusObj != null) {
                            state = H5Utils.getString(statusObj, "state");
                            extInfo.put("state", state);
                        }

                        if (!extInfo.isEmpty()) {
                            passData.put("extInfo", extInfo);
                        }


                        // kind, lastChunk, state and chatId are logged for each message.
                        AromeExtLogger.info(TAG, "coverToChatResponse kind=" + kind + " lastChunk=" + lastChunk + " state=" + state + " chatId=" + chatId);

                        // Chat items come only from artifact parts; a result without an artifact
                        // still yields reqNo, sessionId and extInfo.
                        if (artifact != null) {

                            H5Utils.getString(artifact, "artifactId");

                            JSONArray parts = artifact.getJSONArray("parts");
                            if (parts != null && !parts.isEmpty()) {

                                // Each text or data part builds a fresh chatList and overwrites
                                // passData.chatList, so only the last such part survives. For
                                // parts [text, data], the data part's list is sent.
                                for (int index = 0; index < parts.size(); index++) {
                                    // The cast requires every part to be a JSON object; anything
                                    // else throws and is handled by the catch below.
                                    JSONObject partItem = (JSONObject) parts.get(index);
                                    if (partItem != null) {


                                        final String kindPartItem = H5Utils.getString(partItem, "kind");
                                        final JSONObject partDataObj = partItem.getJSONObject("data");

                                        // A text part sends the same text twice, once for display
                                        // (NATIVE) and once for speech (TTS).
                                        if ("text".equals(kindPartItem)) {
                                            String ttsText = H5Utils.getString(partItem, "text");

                                            JSONArray chatList = new JSONArray();
                                            JSONObject chatItem = new JSONObject();
                                            chatItem.put("templateType", "NATIVE");

                                            JSONObject templateData = new JSONObject();
                                            templateData.put("text", ttsText);
                                            // hasNext is the inverse of lastChunk: lastChunk false
                                            // gives hasNext true, so the receiver expects more
                                            // chunks.
                                            templateData.put("hasNext", !lastChunk);
                                            chatItem.put("templateData", templateData);

                                            chatList.add(chatItem);

                                            chatItem = new JSONObject();
                                            chatItem.put("templateType", "TTS");
                                            templateData = new JSONObject();
                                            templateData.put("text", ttsText);
                                            templateData.put("hasNext", !lastChunk);
                                            chatItem.put("templateData", templateData);


                                            chatList.add(chatItem);
                                            passData.put("chatList", chatList);
                                        } else if ("data".equals(kindPartItem) && partDataObj != null) {
                                            // Unlike a text part, a data part can show textData
                                            // while speaking ttsData, and may add a card.
                                            JSONObject cardArtifact = H5Utils.parseObject(partDataObj.getString("cardArtifact"));
                                            JSONObject cardData = H5Utils.parseObject(partDataObj.getString("cardData"));
                                            String ttsText = H5Utils.getString(partDataObj, "ttsData");
                                            String nativeText = H5Utils.getString(partDataObj, "textData");

                                            JSONArray chatList = new JSONArray();
                                            JSONObject chatItem = new JSONObject();
                                            chatItem.put("templateType", "NATIVE");

                                            JSONObject templateData = new JSONObject();
                                            templateData.put("text", nativeText);
                                            templateData.put("hasNext", !lastChunk);
                                            chatItem.put("templateData", templateData);
                                            chatList.add(chatItem);

                                            chatItem = new JSONObject();
                                            chatItem.put("templateType", "TTS");
                                            templateData = new JSONObject();
                                            templateData.put("text", ttsText);
                                            templateData.put("hasNext", !lastChunk);
                                            chatItem.put("templateData", templateData);
                                            chatList.add(chatItem);

                                            // A CUBE card item is appended only when cardData and
                                            // its nested data both parse; otherwise the list holds
                                            // just the NATIVE and TTS items.
                                            if (cardData != null) {
                                                JSONObject data = H5Utils.parseObject(cardData.getString("data"));
                                                String scene = H5Utils.getString(cardData, "scene");
                                                if (data != null) {
                                                    // The inner data becomes the card content and the
                                                    // inner extInfo becomes feedbackData; scene serves
                                                    // as both templateId and cardType.
                                                    JSONObject cardDataReal = data.getJSONObject("data");
                                                    JSONObject extInfoCard = data.getJSONObject("extInfo");
                                                    // chatId is added to passData only when a card is
                                                    // built.
                                                    passData.put("chatId", chatId);
                                                    chatItem = new JSONObject();
                                                    chatItem.put("templateType", "CUBE");


                                                    JSONObject templateData1 = new JSONObject();
                                                    JSONObject cardDataOut = new JSONObject();
                                                    cardDataOut.put("content", cardDataReal);
                                                    cardDataOut.put("cardType", scene);

                                                    templateData1.put("cardData", cardDataOut);
                                                    chatItem.put("templateId", scene);
                                                    chatItem.put("templateData", templateData1);
                                                    JSONObject feedbackData = new JSONObject();
                                                    feedbackData.put("extInfo", extInfoCard);
                                                    chatItem.put("feedbackData", feedbackData);

                                                    // widgetInfo
                                                    JSONObject widgetInfo = new JSONObject();
                                                    // Without a cardArtifact, widgetInfo stays an empty
                                                    // object but is still attached to the card item.
                                                    if (cardArtifact != null) {

                                                        // 组装widgetInfo
                                                        widgetInfo.put("developVersion", H5Utils.getString(cardArtifact, "developVersion"));

                                                        widgetInfo.put("widgetId", H5Utils.getString(cardArtifact, "widgetId"));
                                                        widgetInfo.put("md5", H5Utils.getString(cardArtifact, "md5"));

                                                        widgetInfo.put("packageUrl", H5Utils.getString(cardArtifact, "packageUrl"));
                                                        widgetInfo.put("widgetVersion", H5Utils.getString(cardArtifact, "widgetVersion"));

                                                        // Walks outObj down to the same part index and cuts
                                                        // its cardArtifact to just widgetId. For example,
                                                        // {"widgetId":"w","md5":"x","packageUrl":"u"}
                                                        // becomes {"widgetId":"w"}, while passData keeps the
                                                        // full widget details.
                                                        JSONObject cardArtifactObj = outObj.getJSONObject("response").getJSONObject("result").
                                                                getJSONObject("artifact").
                                                                getJSONArray("parts").getJSONObject(index).getJSONObject("data")
                                                                .getJSONObject("cardArtifact");

                                                        String widgetId = cardArtifactObj.getString("widgetId");
                                                        cardArtifactObj.clear();
                                                        cardArtifactObj.put("widgetId", widgetId);


                                                        JSONObject dataObj = outObj.getJSONObject("response").getJSONObject("result").
                                                                getJSONObject("artifact").
                                                                getJSONArray("parts").getJSONObject(index).getJSONObject("data");

                                                        dataObj.remove("cardData"); // 减少返回数据

                                                    }

                                                    chatItem.put("widgetInfo", widgetInfo);
                                                    chatList.add(chatItem);

                                                }
                                            }
                                            passData.put("chatList", chatList);

                                        }
                                    }

                                }
                            }

                        }

                    }
                    // An error member marks the message as failed even if a result was also
                    // processed above.
                    if (error != null) {
                        isSuccess = false;
                        errorCode = H5Utils.getString(error, "code");
                    }

                }

            }
        } catch (Exception E) {
            // A message that fails to parse is reported like an error.
            isSuccess = false;
            AromeExtLogger.error(TAG, "coverToChatResponse error ", E);
        } finally {
            // Runs whether parsing finished or threw, so the processing-end signal is sent before
            // any callback.
            AHAServiceImpl.getInstance().onProcessEnd();
        }

        if (bizCallback != null) {
            // The success notice goes out only when there is no error and the state is neither
            // "submitted" nor "working", case-insensitive. For example, "completed" or an empty
            // state (no status) triggers it, while "WORKING" does not.
            if (!"submitted".equalsIgnoreCase(state) && !"working".equalsIgnoreCase(state)) {
                if (isSuccess) {
                    bizCallback.onReceivedMessage(0, "success");
                }
            }
        }
        // Code 0 means success and 1 means failure; the AHA callback receives both the compact
        // passData and the trimmed raw message.
        AromeChatImpl.handleCallback(isSuccess ? 0 : 1, passData.toString(), outObj.toString(), AHAServiceImpl.getInstance().getAhaCallback());
    }
}
