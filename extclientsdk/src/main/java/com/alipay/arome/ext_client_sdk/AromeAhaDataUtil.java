/*
 * Prepares outgoing chat requests and converts incoming streamed responses for the AHA chat
 * service. appendRequestData edits a request object in place. It stamps ids and a timestamp into
 * meta and header, records the session id on the AHAServiceImpl singleton, and fills
 * payload.params.metadata.extInfo from the message, session flags and the spec JSON.
 * coverToChatResponse parses one received message into a chatList of NATIVE, TTS and CUBE entries
 * and trims card data from a copy of the raw message. It then calls onProcessEnd and hands both
 * results to AromeChatImpl.handleCallback along with a 0/1 status. checkLocationList makes sure a
 * request's metadata carries a location, asking the native side through an "ampeLocationRequest"
 * event when none is valid, and passes the result on through sendDataReady.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.aromecli.requst.AromeSendNativeEventRequest;
import com.alipay.arome.aromecli.response.AromeResponse;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;

import java.util.Set;

/**
 * Holds only static helpers and no fields besides TAG; the state they read and write lives in the
 * AHAServiceImpl, AromeEnvironments and AromeSpecManager singletons.
 */
class AromeAhaDataUtil {
    private static final String TAG = "AHAServiceImpl_" + AromeAhaDataUtil.class.getSimpleName();
    /**
     * Works on reqObject in place and returns nothing. The request must already hold meta and
     * header objects, because the puts below use them without a null check. The payload part is
     * optional: if payload, params or message is missing, only meta and header are changed and no
     * error is reported.
     */
    public static void appendRequestData(JSONObject reqObject) {

        String url = H5Utils.getString(reqObject,"url");
        //提取meta和header
        JSONObject meta = reqObject.getJSONObject("meta");
        JSONObject header = reqObject.getJSONObject("header");
        // Concatenating with an empty string turns whatever getProductId returns into text. The
        // same productId string then goes into meta.appId, header openChannelCode and
        // x-oagw-open-channel-code.
        String productId = AromeEnvironments.getInstance().getProductId()+"";
        String deviceId = AromeEnvironments.getInstance().getDeviceId();
        meta.put("appId",productId);
        // 补充header里面的openChannelCode、timestamp
        header.put("openChannelCode",productId);
        // Milliseconds since the epoch, written as a decimal string and taken fresh on every call.
        header.put("x-oagw-timestamp",System.currentTimeMillis()+"");
        header.put("x-oagw-open-channel-code",productId);

        // Writing meta and header back keeps the edits even if getJSONObject built a new object,
        // for example from a JSON string value. When the value was already an embedded JSONObject,
        // this put stores the same reference again.
        reqObject.put("meta",meta);
        reqObject.put("header",header);
        // payload.params.message 中的 messageId 作为 reqNo，contextId 作为 sessionId
        JSONObject payload = reqObject.getJSONObject("payload");
        if (null != payload) {
            JSONObject params = payload.getJSONObject("params");
            if (null != params) {
                JSONObject message = params.getJSONObject("message");
                JSONObject metadata = params.getJSONObject("metadata");
                if (null != message) {
                    String reqNo = H5Utils.getString(message, "messageId");
                    String sessionId = H5Utils.getString(message, "contextId");
                    // Only contextId is required; an empty messageId still passes and becomes
                    // reqNo as is. On failure, code 1 with INVALID_PARAMETER goes to the AHA
                    // callback, if one is set. The meta and header edits made above stay in place.
                    if (TextUtils.isEmpty(sessionId)) {
                        AromeExtLogger.error(TAG, "sendAhaRequest params missing");
                        if (AHAServiceImpl.getInstance().getAhaCallback() != null) {
                            AHAServiceImpl.getInstance().getAhaCallback().onResponse(new AromeAhaResponse.Error(false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
                        }
                        return;
                    }
                    // Stored before extInfo is built, on the same singleton that later supplies
                    // isNewSession and isSessionEnd.
                    AHAServiceImpl.getInstance().setsSessionId(sessionId);

                    // Without metadata, none of the extInfo fields below are added, and the
                    // request leaves with only meta and header filled.
                    if (null != metadata) {
                        JSONObject extInfo = metadata.getJSONObject("extInfo");
                        if (null == extInfo) {
                            extInfo = new JSONObject();
                        }
                        // Each key is written only when absent, so values the caller already put
                        // in extInfo take precedence over the computed ones. For example, a
                        // caller's productId "A" is kept instead of the environment id.
                        if (!extInfo.containsKey("reqNo")) {
                            extInfo.put("reqNo", reqNo);
                        }
                        if (!extInfo.containsKey("sessionId")) {
                            extInfo.put("sessionId", sessionId);
                        }
                        if (!extInfo.containsKey("productId")) {
                            extInfo.put("productId", productId);
                        }
                        if(!extInfo.containsKey("deviceId")){
                            extInfo.put("deviceId",deviceId);
                        }
                        if(!extInfo.containsKey("isNewSession")){
                            extInfo.put("isNewSession", AHAServiceImpl.getInstance().isNewSession());
                        }
                        if(!extInfo.containsKey("isSessionEnd")){
                            extInfo.put("isSessionEnd", AHAServiceImpl.getInstance().isSessionEnd());
                        }

                        // Spec keys come last and only fill gaps. With spec
                        // {"lang":"en","sessionId":"s2"}, only lang is added, because sessionId
                        // was already set from contextId above.
                        String specJson = AromeSpecManager.getInstance().getSpecJson();
                        AromeExtLogger.info("AromeExt_Client", "ChatOptions toString getSpecJson " + specJson);
                        if (!TextUtils.isEmpty(specJson)) {
                            JSONObject jo = JSONObject.parseObject(specJson);
                            if (null != jo) {
                                Set<String> keys = jo.keySet();
                                for (String key : keys) {
                                    if (!extInfo.containsKey(key)) {
                                        extInfo.put(key, jo.get(key));
                                    }
                                }
                            }
                        }

                        //检查query字段，如果参数里给过了，就不再用第一个文本的输入了
                        if (!extInfo.containsKey("query")) {
                            // 从message.parts的第一个元素获取
                            JSONArray parts = message.getJSONArray("parts");
                            // The query comes only from the first part, and only when its kind is
                            // "text". If the first part has another kind, no query is added even
                            // when a later part is text.
                            if (null != parts) {
                                if (!parts.isEmpty()) {
                                    JSONObject joText = parts.getJSONObject(0);
                                    if (null != joText) {
                                        String partsKind = H5Utils.getString(joText, "kind");
                                        if ("text".equals(partsKind)) {
                                            extInfo.put("query", H5Utils.getString(joText, "text"));
                                        }
                                    }
                                }
                            }

                        }

                        // The chain of puts writes every level back up to reqObject, for the same
                        // reason as the meta and header write-back above.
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
     * Parses one received message and reports it twice: once through bizCallback, which receives
     * only a success notice, and once through the AHA callback, which receives passData and the
     * trimmed raw copy. A message without a response object leaves passData empty and state blank.
     * It is still reported as a success, because blank is neither submitted nor working.
     */
    public static void coverToChatResponse(String receivedData, BizCallback bizCallback) {
        // passData is the normalized result, outObj is the copy of the raw message that gets
        // trimmed, and state and isSuccess decide which callbacks fire after the try block.
        JSONObject passData = new JSONObject();
        String errorCode ="";
        String state= "";
        boolean isSuccess =true;
        JSONObject outObj = new JSONObject();
        try {
            JSONObject obj = H5Utils.parseObject(receivedData);
            if (null != obj) {
                // outObj is the object edited further down and passed on. The cards themselves are
                // built from response, result and artifact, which are parsed separately through
                // H5Utils.parseObject.
                outObj = (JSONObject) obj.clone();
                // If the response field is missing, none of the result or error handling runs and
                // the outer message is passed on unchanged.
                JSONObject response = H5Utils.parseObject(obj.getString("response"));
                if (null != response) {
                    String id = H5Utils.getString(response, "id");
                    // result层
                    JSONObject result = H5Utils.parseObject(response.getString("result"));
                    // result and error are read independently: a message can carry both, one, or
                    // neither.
                    JSONObject error = H5Utils.parseObject(response.getString("error"));
                    JSONObject artifact =null;
                    if (null != result){
                        boolean appendValue = H5Utils.getBoolean(result, "append",false);
                        artifact = H5Utils.parseObject(result.getString("artifact"));
                        String contextId = H5Utils.getString(result, "contextId");
                        String kind = H5Utils.getString(result, "kind");
                        // lastChunk 用来决定TTS是否结束
                        boolean lastChunk = H5Utils.getBoolean(result, "lastChunk",false);
                        // 判断传输是否结束
                        boolean resultFinal = H5Utils.getBoolean(result, "final",false);
                        JSONObject status = H5Utils.parseObject(result.getString("status"));
                        JSONObject metadata =H5Utils.parseObject(result.getString("metadata"));
                        // reqNo comes from the response id and sessionId from result.contextId.
                        // These are the reverse of the messageId and contextId that
                        // appendRequestData sent out.
                        passData.put("reqNo", id);
                        passData.put("sessionId", contextId);
                        // 给 extInfo
                        JSONObject extInfo = new JSONObject();
                        // Stored even when kind is null. "final" is copied only when present, so a
                        // missing flag can be told apart from an explicit false.
                        extInfo.put("kind",kind);
                        if (result.containsKey("final")) {
                            extInfo.put("final", resultFinal);
                        }
                        if (null != status){
                            // Kept in the outer variable because it also decides, after the try
                            // block, whether onReceivedMessage fires.
                            state = H5Utils.getString(status, "state");
                            extInfo.put("state", state);
                        }

                        if(!extInfo.isEmpty()){
                            passData.put("extInfo", extInfo);
                        }
                        AromeExtLogger.info(TAG,"coverToChatResponse kind=" + kind +" lastChunk=" + lastChunk +" state="+state +" chatId="+ id +" artifactExists=" + (artifact != null) +" errorExists="+(error != null));


                        // Parts are handled in order, and each text or data part replaces
                        // passData.chatList. With parts [text "a", text "b"], only the entries for
                        // "b" remain.
                        if (null != artifact) {
                            String artifactId =H5Utils.getString(artifact,"artifactId");
                            JSONArray parts =artifact.getJSONArray("parts");
                            if(null != parts){

                                if(!parts.isEmpty()){
                                    for(int i = 0;i<parts.size();i++){
                                        // An element that is not a JSON object makes the cast
                                        // throw. The catch below then reports the whole message as
                                        // a failure.
                                        JSONObject part = (JSONObject)parts.get(i);
                                        if(null !=part){
                                         String kindPart = H5Utils.getString(part,"kind");
                                         JSONObject data = part.getJSONObject("data");
                                         // A text part yields two entries with the same text, one
                                         // NATIVE for display and one TTS for speech. hasNext is
                                         // the inverse of lastChunk, so lastChunk false gives
                                         // hasNext true.
                                         if("text".equals(kindPart)){
                                             //处理文字部分 chatlist 模板类型NATIVE,
                                             String text = H5Utils.getString(part,"text");
                                             JSONArray chatListNative = new JSONArray();
                                             JSONObject chatNative = new JSONObject();
                                             chatNative.put("templateType", "NATIVE");
                                             JSONObject templateData = new JSONObject();
                                             templateData.put("text",text);
                                             templateData.put("hasNext",!lastChunk);
                                             chatNative.put("templateData",templateData);
                                             chatListNative.add(chatNative);

                                             JSONObject chatTTS = new JSONObject();
                                             chatTTS.put("templateType", "TTS");

                                             JSONObject templateDataTTS = new JSONObject();
                                             templateDataTTS.put("text",text);
                                             templateDataTTS.put("hasNext",!lastChunk);
                                             chatTTS.put("templateData",templateDataTTS);

                                             chatListNative.add(chatTTS);
                                             passData.put("chatList", chatListNative);
                                         } else if ("data".equals(kindPart)) {
                                             if (data != null) {

                                                 JSONObject cardArtifact = H5Utils.parseObject(data.getString("cardArtifact"));
                                                 JSONObject cardData = H5Utils.parseObject(data.getString("cardData"));
                                                 String ttsData = H5Utils.getString(data, "ttsData");
                                                 String textData = H5Utils.getString(data, "textData");
                                                 JSONArray chatListData = new JSONArray();

                                                 JSONObject chatNative = new JSONObject();
                                                 chatNative.put("templateType", "NATIVE");
                                                 JSONObject templateData = new JSONObject();
                                                 templateData.put("text",textData);
                                                 templateData.put("hasNext",!lastChunk);
                                                 chatNative.put("templateData",templateData);
                                                 chatListData.add(chatNative);

                                                 JSONObject chatTTS = new JSONObject();
                                                 chatTTS.put("templateType", "TTS");

                                                 JSONObject templateDataTTS = new JSONObject();
                                                 templateDataTTS.put("text",ttsData);
                                                 templateDataTTS.put("hasNext",!lastChunk);
                                                 chatTTS.put("templateData",templateDataTTS);
                                                 chatListData.add(chatTTS);

                                                 // A CUBE card is added only when cardData parses and
                                                 // its inner "data" field parses as well. The card's
                                                 // templateId is taken from cardData.scene.
                                                 if(null !=cardData){
                                                     JSONObject cardTemplate = H5Utils.parseObject(cardData.getString("data"));
                                                     String cardTemplateId = H5Utils.getString(cardData, "scene");
                                                     if(null != cardTemplate){
                                                         JSONObject cardTemplateInnerData = cardTemplate.getJSONObject("data");
                                                         JSONObject cardTemplateInfo = cardTemplate.getJSONObject("extInfo");


                                                         // chatId is set only when a card is built; text-only
                                                         // messages carry reqNo without chatId.
                                                         passData.put("chatId", id);
                                                         JSONObject cardTemplateData = new JSONObject();
                                                         JSONObject chatListCube = new JSONObject();
                                                         chatListCube.put("templateType", "CUBE");
                                                         JSONObject templateDataCube = new JSONObject();
                                                         // Two shapes are possible. With inner data, cardData
                                                         // becomes {content, cardType=scene}. Without it,
                                                         // every top-level key of the template is copied and
                                                         // cardData stays an empty object, which replaces any
                                                         // copied cardData key at the next put.
                                                         if (null != cardTemplateInnerData) {
                                                             //如果templateData 数据有data
                                                             cardTemplateData.put("content",cardTemplateInnerData);
                                                             cardTemplateData.put("cardType",cardTemplateId);
                                                         }else{
                                                             //没有则原样输出
                                                                 for (String key : cardTemplate.keySet()) {
                                                                     templateDataCube.put(key,cardTemplate.get(key));
                                                                 }
                                                         }
                                                         templateDataCube.put("cardData", cardTemplateData);

                                                         chatListCube.put("templateId", cardTemplateId);
                                                         // A template that already has its own cardData is
                                                         // used as templateData directly, so the
                                                         // templateDataCube built above is then discarded.
                                                         if (cardTemplate.containsKey("cardData")) {
                                                             chatListCube.put("templateData", cardTemplate);
                                                         } else {
                                                             chatListCube.put("templateData", templateDataCube);
                                                         }

                                                         // extInfo comes from the template's extInfo and may
                                                         // be null when the template has none.
                                                         JSONObject feedbackData = new JSONObject();
                                                         feedbackData.put("extInfo", cardTemplateInfo);
                                                         chatListCube.put("feedbackData", feedbackData);

                                                         JSONObject widgetInfo = new JSONObject();
                                                         // widgetInfo is attached even when cardArtifact is
                                                         // missing; in that case it is an empty object.
                                                         if (null != cardArtifact) {
                                                             widgetInfo.put("developVersion", H5Utils.getString(cardArtifact, "developVersion"));
                                                             widgetInfo.put("widgetId", H5Utils.getString(cardArtifact, "widgetId"));
                                                             widgetInfo.put("md5", H5Utils.getString(cardArtifact, "md5"));
                                                             widgetInfo.put("packageUrl", H5Utils.getString(cardArtifact, "packageUrl"));
                                                             widgetInfo.put("widgetVersion", H5Utils.getString(cardArtifact, "widgetVersion"));
                                                             // 输出数据中 cardArtifact 只保留 widgetId，并去掉 cardData
                                                             JSONObject outArtifact = outObj.getJSONObject("response").getJSONObject("result").getJSONObject("artifact");
                                                             JSONObject outCardArtifact = outArtifact.getJSONArray("parts").getJSONObject(i).getJSONObject("data").getJSONObject("cardArtifact");
                                                             String widgetId = outCardArtifact.getString("widgetId");
                                                             outCardArtifact.clear();
                                                             outCardArtifact.put("widgetId", widgetId);

                                                             JSONObject outPartData = outArtifact.getJSONArray("parts").getJSONObject(i).getJSONObject("data");
                                                             outPartData.remove("cardData");

                                                         }
                                                         // 处理 widgetInfo
                                                         chatListCube.put("widgetInfo", widgetInfo);
                                                         chatListData.add(chatListCube);

                                                     }

                                                 }
                                                 passData.put("chatList", chatListData);
                                             }

                                         }
                                     }
                                    }

                                }
                            }

                        }

                    }
                    // An error sets the reported status to 1 and suppresses onReceivedMessage,
                    // even if cards were built from the result.
                    if(null != error){
                        isSuccess = false;
                        errorCode = H5Utils.getString(error, "code");
                        AromeExtLogger.info(TAG,"coverToChatResponse result with error, isSuccess=false errorCode=" + errorCode+" resultExists=" + (result != null) + " artifactExists=" + (artifact != null) +" chatId="+ id +" state="+state);

                    }
                }

            }

        } catch (Exception e) {
            // A message that fails to parse is reported like an error: no onReceivedMessage, and
            // code 1 with whatever passData and outObj hold.
            isSuccess = false;
            // A message that fails to parse or convert is reported like an error: no
            // onReceivedMessage, and code 1 with whatever passData and outObj already hold.
            AromeExtLogger.error(TAG, "coverToChatResponse error ", e);
        }finally {
            // Runs on every path, including exceptions, and always before either callback is
            // invoked.
            AHAServiceImpl.getInstance().onProcessEnd();
        }
        // onReceivedMessage fires only for a successful message whose state is not submitted or
        // working, compared ignoring case. For example, "completed" fires it and "WORKING" does
        // not. handleCallback below runs in every case.
        if (bizCallback != null) {
            if (!"submitted".equalsIgnoreCase(state) && !"working".equalsIgnoreCase(state)) {
                if(isSuccess){
                    bizCallback.onReceivedMessage(BizCallback.CODE_SUCCESS, "success");
                }
            }
        }
        //正常场景传0，有error时传1
        AromeChatImpl.handleCallback(isSuccess?0:1, passData.toString(),outObj.toString(), AHAServiceImpl.getInstance().getAhaCallback());
    }
    /**
     * Receives the request data to send, either unchanged or with a location added. It may be
     * called later from the native response.
     */
    public interface sendDataReady {
        void onReady(String modifiedData);
    }
    /**
     * 1. check是否包含有效的locationList
     * 2. 没有的话通过原生事件请求定位权限并获取当前经纬度
     * 3. 把经纬度添加到data中的metadata/locationList 里面
     * 4. 回调
     * */
    public static void checkLocationList(String data, sendDataReady callback) {
        // Only the synchronous part is inside this try; an exception thrown inside the
        // asynchronous native callback is not caught here.
        try {
            JSONObject dataJson = JSONObject.parseObject(data);
            if (null != dataJson) {
                // 获取 payload.params.metadata.locationList
                JSONObject payload = dataJson.getJSONObject("payload");
                // If payload, params or metadata is missing, this chain throws. The catch then
                // passes the original data on unchanged.
                JSONArray locationList = payload.getJSONObject("params").getJSONObject("metadata").getJSONArray("locationList");

                // 检查是否包含有效的 locationList
                if (hasValidLocation(locationList)) {
                    // 已包含 locationList，直接回调
                    AromeExtLogger.info(TAG, "Found locationList in data");
                    if (callback != null) {
                        // The original string is forwarded as is, without being re-serialized.
                        callback.onReady(data);
                    }
                } else {
                    // 没有 locationList，需要请求权限并获取位置
                    AromeExtLogger.info(TAG, "need request locationList");
                    // Asynchronous: onReady is called from the native response. In that case it is
                    // always called, whether or not a location was added.
                    checkHasLocationPermission(new AromeServiceTask.Callback<AromeResponse>() {
                        @Override
                        public void onCallback(AromeResponse response) {
                            AromeExtLogger.info(TAG, "ampeAhaRequestPermission" + " " + response);

                            // An unsuccessful response, or a message without both coordinates,
                            // still reaches onReady with the re-serialized data and no added
                            // location.
                            if (response.success) {
                                // 解析返回的 message 字符串
                                JSONObject messageObj = JSONObject.parseObject(response.message);
                                if (null != messageObj) {
                                    String latitude = H5Utils.getString(messageObj,"latitude");
                                    String longitude = H5Utils.getString(messageObj,"longitude");

                                    if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                                        // 将经纬度添加到 metadata.locationList 中
                                        JSONObject metadata = dataJson.getJSONObject("payload").getJSONObject("params").getJSONObject("metadata");
                                        if (null != metadata) {
                                            JSONArray newLocationList = new JSONArray();
                                            JSONObject locationItem = new JSONObject();
                                            locationItem.put("latitude", latitude);
                                            locationItem.put("longitude", longitude);
                                            newLocationList.add(locationItem);
                                            metadata.put("locationList", newLocationList);
                                            AromeExtLogger.info(TAG, "Added locationList to metadata: lat=" + latitude + ", lng=" + longitude);
                                        }
                                    }
                                }
                            }

                            // 回调更新后的 data
                            if (callback != null) {
                                callback.onReady(dataJson.toJSONString());
                            }
                        }
                    });
                }
            } else {
                // 解析失败，直接回调原始 data
                if (callback != null) {
                    // Reached when parsing yields null; the caller still gets its data back
                    // unchanged.
                    callback.onReady(data);
                }
            }
        } catch (Exception e) {
            AromeExtLogger.error(TAG, "Parse locationList from data error ", e);
            // 发生异常时，直接回调原始 data
            if (callback != null) {
                callback.onReady(data);
            }
        }
    }
    /**
     * 检查 locationList 是否包含有效的经纬度
     */
    private static boolean hasValidLocation(JSONArray locationList) {
        // A list is valid if at least one object item has both a non-empty latitude and a
        // non-empty longitude. For example, [{"latitude":30.1,"longitude":120.2}] is valid because
        // numbers are accepted, while an item whose latitude is true is not.
        if (null == locationList || locationList.size() == 0) {
            return false;
        }

        // 检查 locationList 中是否有至少一个包含 latitude 和 longitude 的 key
        for (int i = 0; i < locationList.size(); i++) {
            // Items that are not objects yield null here and are skipped.
            JSONObject locationItem = locationList.getJSONObject(i);
            if (null != locationItem) {
                String latitude = getLocationValue(locationItem, "latitude");
                String longitude = getLocationValue(locationItem, "longitude");

                if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 从 JSONObject 中安全地获取字符串值
     */
    private static String getLocationValue(JSONObject jsonObject, String key) {
        // Accepts only strings and numbers; booleans, nested objects and arrays count as missing
        // and return null.
        if (null == jsonObject || TextUtils.isEmpty(key)) {
            return null;
        }

        Object value = jsonObject.get(key);
        if (null == value) {
            return null;
        }

        // 如果是字符串，直接返回
        if (value instanceof String) {
            return (String) value;
        }

        // 如果是数字类型，转换为字符串
        if (value instanceof Number) {
            // Numbers are turned into their Java text form: Integer 30 becomes "30" and Double
            // 30.5 becomes "30.5".
            return value.toString();
        }

        return null;
    }
    private static void checkHasLocationPermission(AromeServiceTask.Callback<AromeResponse> callback) {
        // Sends a native event named "ampeLocationRequest" whose eventData is the JSON string
        // {"action":"requestAndLocate"}. The callback given here receives the AromeResponse from
        // which checkLocationList reads the coordinates.
        AromeSendNativeEventRequest req = new AromeSendNativeEventRequest();
        req.eventName = "ampeLocationRequest";
        JSONObject jo = new JSONObject();
        jo.put("action", "requestAndLocate");
        req.eventData = jo.toJSONString();
        AromeServiceInvoker.invoke(req, callback);
    }
}
