/*
 * Static chat core: it wraps queries, replies, stop requests and other events in a ChatRequest,
 * sends them through AromeServiceInvoker, and turns the engine's JSON replies into
 * AromeChatResponse or AromeAhaResponse objects. Replies to chat, chatResp and query events, and
 * pushed chat and error messages from chatSync, all end in handleCallback. handleCallback updates
 * the shared session id, splits chatList into text, TTS and card items, and records card widget
 * ids. Streamed text becomes deltas through per-request caches, and card JSON is kept per widget
 * id so appendBizContent can attach it to later requests. The class lock guards the widget id
 * lists shared with release and the chatSync error path.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_sdk.aha.AhaCallback;
import com.alipay.arome.ext_client_sdk.chat.ChatCallback;
import com.alipay.arome.ext_client_sdk.chat.ChatOptions;
import com.alipay.arome.ext_client_sdk.request.ChatRequest;
import com.alipay.arome.ext_client_sdk.response.ChatResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述: arome 对话内核实现
 */
class AromeChatImpl {

    static final String CHAT = "chat";

    static final String CHAT_LIST = "chatList";
    /**
     * Key of each chatList item's payload object; getResultText reads its "text" field.
     */
    static final String TEMPLATE_DATA = "templateData";
    /**
     * Key whose value picks how handleCallback treats a chatList item: NATIVE and TTS go to the
     * text streams, and any other value, a missing one included, is treated as a card.
     */
    static final String CHAT_TYPE = "templateType";
    //纯文本
    public static final String CHAT_TYPE_TEXT = "NATIVE";
    //纯语音
    public static final String CHAT_TYPE_TTS = "TTS";
    //卡片
    public static final String CHAT_TYPE_CUBE = "CUBE";

    @Deprecated
    static final String EVENT_START_ACT = "startAct";
    @Deprecated
    static final String EVENT_SHOW_APP = "showApp";
    @Deprecated
    static final String EVENT_END_ACT = "endAct";
    static final String EVENT_TRADE_PAY = "actTradePay";
    static final String EVENT_QUERY = "query";


    /**
     * Last known session id, set by chat and by any code-0 reply in handleCallback (to null if
     * that reply has no sessionId); aromeChatEvent fills a missing sessionId in query events from
     * it.
     */
    static String sSessionId;
    /**
     * Set by chatSync only when given a non-null callback; query events sent through
     * aromeChatEvent also deliver their parsed result here.
     */
    static ChatCallback sSyncBizCallback = null;
    /**
     * 卡片事件处理
     */
    private static final ConcurrentHashMap<Long, JSONObject> INSTANCE_BIZ_CONTENT =
            new ConcurrentHashMap<Long, JSONObject>();
    /**
     * Every card widget id seen by addOrRefreshCard, duplicates included, kept until release
     * destroys them.
     */
    private static final List<Long> INSTANCE_ID = new ArrayList<Long>();
    /**
     * Card ids from the latest successful reply only: cleared at the start of each successful
     * handleCallback and used by chatSync to report pushed errors to those widgets.
     */
    private static final List<Long> CURRENT_ID = new ArrayList<Long>();
    /**
     * 流式传输文本
     */
    private static final HashMap<String, String> STREAM_TEXT_MAP = new HashMap<String, String>();
    /**
     * Both stream maps are keyed by "sessionId_reqNo" and hold the last full text seen for that
     * request, so getResultText can return only the new part.
     */
    private static final HashMap<String, String> STREAM_TTS_MAP = new HashMap<String, String>();

    /**
     * An empty sessionId is rejected with code 1 and INVALID_PARAMETER and nothing is sent;
     * otherwise the caller's options are completed in place and sent as a query, and the reply is
     * parsed by handleCallback for chatCallback.
     */
    static synchronized void chat(final ChatOptions options, final ChatCallback chatCallback) {
        if (TextUtils.isEmpty(options.sessionId)) {
            chatCallback.onResponse(new AromeChatResponse.Error(false,
                    1, "INVALID_PARAMETER",
                    "invalid sessionId!"));
            return;
        }

        // 设置 sessionId
        sSessionId = options.sessionId;

        // 设置 reqNo
        if (TextUtils.isEmpty(options.reqNo)) {
            // The generated reqNo is written back into the caller's options object.
            options.reqNo = AromeExtSdkImpl.generateReqNo();
        }

        // 补充 locationList
        if (options.locationList == null || options.locationList.isEmpty()) {
            // A location is added only when the caller gave none and a message receiver exists and
            // returns one; otherwise locationList stays as it was.
            JSONObject location = AromeExtSdkImpl.getMessageRecevier() == null ? null : AromeExtSdkImpl.getMessageRecevier().getCurrentLocation();
            if (location != null) {
                options.locationList = new ArrayList<JSONObject>();
                options.locationList.add(location);
            }
        }

        chatInner(EVENT_QUERY, options.toString(), new AromeServiceTask.Callback<ChatResponse>() {
            @Override
            public void onCallback(ChatResponse response) {
                handleCallback(response.code, response.message, chatCallback);
            }
        });
    }

    /**
     * Every outbound message passes through here; chatType selects the engine action and options
     * carries the already serialized JSON payload.
     */
    private static void chatInner(String chatType, String options, AromeServiceTask.Callback<ChatResponse> callback) {
        ChatRequest request = new ChatRequest();
        request.chatType = chatType;
        request.options = options;
        AromeServiceInvoker.invoke(request, callback);
    }

    /**
     * 向引擎发送响应内容
     */
    static synchronized void chatResp(String content, final ChatCallback chatCallback) {
        // The content is sent as {"content": ...} under chatType "response", and the reply goes
        // through handleCallback like a query.
        JSONObject eventData = new JSONObject();
        eventData.put("content", content);

        chatInner("response", eventData.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
            @Override
            public void onCallback(ChatResponse response) {
                handleCallback(response.code, response.message, chatCallback);
            }
        });
    }

    /**
     * 通知引擎终止会话
     */
    static synchronized void stopChat(String sessionId, String reqNo) {
        // eventData is placed into the event as a JSON string, not as a nested object, matching
        // how aromeChatEvent forwards event data.
        JSONObject eventJson = new JSONObject();
        eventJson.put("sessionId", sessionId);
        eventJson.put("reqNo", reqNo);

        JSONObject paramJson = new JSONObject();
        paramJson.put("eventType", "stop");
        paramJson.put("eventData", eventJson.toJSONString());
        //setSpecJson
        AromeSpecManager.getInstance().setSpecJson("");
        // The spec JSON is cleared before the stop is sent, and the reply is only logged, so no
        // caller learns whether the stop succeeded.
        chatInner("event", paramJson.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
            @Override
            public void onCallback(ChatResponse response) {
                AromeExtLogger.info("AromeExt", "stopChat onCallback: " + response.toString());
            }
        });
    }

    /**
     * 会话状态同步
     */
    static synchronized void chatSync(ChatCallback syncCallback) {
        // A null argument keeps the earlier callback, but the listener below still uses the
        // argument, so its own results reach no chat callback in that case.
        if (syncCallback != null) {
            sSyncBizCallback = syncCallback;
        }
        // The listener dispatches pushed messages on remoteType: error, chat or tradePay; any
        // other type is ignored.
        AromeServiceInvoker.registerRemoteCallback("chatSync", new AromeServiceTask.Callback<String>() {
            @Override
            public void onCallback(String response) {
                //error 出错时、chat 对话时、tradePay 交易支付完成
                final JSONObject sycnJsonObj = H5Utils.parseObject(response);
                String remoteType = H5Utils.getString(sycnJsonObj, "remoteType");
                String remoteData = H5Utils.getString(sycnJsonObj, "remoteData");
                if ("error".equals(remoteType)) {
                    // 卡片错误
                    // The class lock, which handleCallback holds while it refills CURRENT_ID.
                    synchronized (AromeChatImpl.class) {
                        // Each widget from the latest reply receives the error data, read under
                        // the same lock that handleCallback holds while it refills CURRENT_ID.
                        for (long widget : CURRENT_ID) {
                            AromeExtSdkImpl.bizError(widget, remoteData);
                        }
                    }
                    // The whole pushed JSON, not just remoteData, becomes the error message, and
                    // its top-level resultCode becomes the sub code.
                    handleCallback(1, response, syncCallback);
                } else if ("chat".equals(remoteType)) {
                    //chat
                    handleCallback(0, remoteData, syncCallback);
                } else if ("tradePay".equals(remoteType)) {
                    // Trade payment results go to the message receiver under code 1004, if a
                    // receiver is set, and never through handleCallback.
                    if (AromeExtSdkImpl.getMessageRecevier() != null) {
                        AromeExtSdkImpl.getMessageRecevier().onReceivedMessage(1004, remoteData);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other senders this method takes no lock itself; only the query case is parsed and
     * completed, and every other event type is wrapped as a generic event.
     */
    static void aromeChatEvent(String eventType, String eventData, final BizCallback callback) {
        switch (eventType) {
            case EVENT_QUERY:
                JSONObject query = H5Utils.parseObject(eventData);
                // Unparseable query data is reported to the BizCallback with code 1 and nothing is
                // sent.
                if (query == null) {
                    if (callback != null) {
                        callback.onReceivedMessage(1, "invalid eventData!");
                    }
                    return;
                }
                if (TextUtils.isEmpty(query.getString("sessionId"))) {
                    query.put("sessionId", sSessionId);
                }
                if (TextUtils.isEmpty(query.getString("reqNo"))) {
                    query.put("reqNo", AromeExtSdkImpl.generateReqNo());
                }
                chatInner(EVENT_QUERY, query.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse response) {
                        AromeExtLogger.info("AromeExt", "onCallback: " + response.toString());
                        // On success the BizCallback sees only "success"; the full reply body is
                        // parsed for sSyncBizCallback below.
                        String extMsg = response.code == 0 ? "success" : response.message;
                        if (callback != null) {
                            callback.onReceivedMessage(response.code, extMsg);
                        }
                        // handle biz callback
                        handleCallback(response.code, response.message, sSyncBizCallback);
                    }
                });
                break;
            default:
                // eventData is forwarded as the raw string, and the reply's code and message reach
                // the callback unparsed.
                JSONObject event = new JSONObject();
                event.put("eventType", eventType);
                event.put("eventData", eventData);
                chatInner("event", event.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse response) {
                        if (callback != null) {
                            callback.onReceivedMessage(response.code, response.message);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Chat-only form: no output string and no aha callback.
     */
    public synchronized static void handleCallback(int code, String msg, ChatCallback chatCallback) {
        handleCallback(code, msg, null, chatCallback, null);
    }

    /**
     * Aha-only form: out is handed back unchanged as the aha response data on success.
     */
    public synchronized static void handleCallback(int code, String msg, String out,
                                                   AhaCallback ahaCallback) {
        handleCallback(code, msg, out, null, ahaCallback);
    }

    public synchronized static void handleCallback(
            int code, String msg, String out, ChatCallback chatCallback, AhaCallback ahaCallback) {
        AromeExtLogger.info(
                "AromeExt",
                "handleCallback : " + chatCallback + ", code: " + code + ", msg: " + msg);
        // With no callback the method returns before parsing, so sSessionId, CURRENT_ID and the
        // stream caches stay untouched.
        if (chatCallback == null && ahaCallback == null) {
            return;
        }

        final AromeChatResponse response = new AromeChatResponse();

        JSONObject result = H5Utils.parseObject(msg);
        response.sessionId = H5Utils.getString(result, "sessionId");
        // Any code-0 reply replaces sSessionId here, before the check that msg parsed into an
        // object.
        if (code == 0) {
            sSessionId = response.sessionId;
            AromeExtLogger.info("AromeExt", "handleCallback : sessionId set set");
        } else {
            AromeExtLogger.info("AromeExt", "handleCallback : sessionId stay");
        }
        response.reqNo = H5Utils.getString(result, "reqNo");

        // A code of 0 with unparseable msg falls to the error branch below.
        if (0 == code && result != null) {
            response.success = true;
            response.code = 0;
            if (result.containsKey("isSessionLocked")) {
                response.isSessionLocked = H5Utils.getBoolean(result, "isSessionLocked", false);
            }
            if (result.containsKey("intentCode")) {
                response.intentCode = H5Utils.getString(result, "intentCode");
            }
            response.extInfo = result.getJSONObject("extInfo");
            // Stream cache key, e.g. sessionId "s1" and reqNo "r2" give "s1_r2".
            String key = response.sessionId + "_" + response.reqNo;
            // 遍历chatList
            JSONArray chatList = result.getJSONArray("chatList");
            response.hasStream = H5Utils.getBoolean(result, "hasStream", false);
            response.cardItemList = new ArrayList<AromeChatResponse.CardItem>();
            // Cleared only on success, so after an error reply CURRENT_ID still holds the previous
            // reply's cards.
            CURRENT_ID.clear();
            if (chatList != null && chatList.size() > 0) {
                for (int i = 0; i < chatList.size(); i++) {
                    JSONObject item = (JSONObject) chatList.get(i);
                    boolean hasNext = H5Utils.getBoolean(item, "hasNext", false);
                    // If a reply holds several NATIVE items, each updates the stream cache but
                    // only the last remains in textItem; TTS items behave the same.
                    if (CHAT_TYPE_TEXT.equals(item.getString(CHAT_TYPE))) {
                        response.textItem = new AromeChatResponse.TextItem();
                        response.textItem.hasNext = hasNext;
                        response.textItem.text = getResultText(key, response.textItem.hasNext, item, STREAM_TEXT_MAP);
                    } else if (CHAT_TYPE_TTS.equals(item.getString(CHAT_TYPE))) {
                        response.ttsItem = new AromeChatResponse.TTSItem();
                        response.ttsItem.hasNext = hasNext;
                        response.ttsItem.tts = getResultText(key, response.ttsItem.hasNext, item, STREAM_TTS_MAP);
                    } else {
                        // 卡片渲染
                        addOrRefreshCard(item, response.cardItemList);
                    }
                }
            }

            AromeExtLogger.info(
                    "AromeExt",
                    "handleCallback result: " + chatCallback + ", response: " + response.toString());
            if (chatCallback != null) {
                // callback
                chatCallback.onResponse(response);
            }

            // handle aha callback
            if (ahaCallback != null) {
                AromeAhaResponse ahaResponse = new AromeAhaResponse();
                ahaResponse.success = true;
                ahaResponse.code = 0;
                ahaResponse.data = out;
                ahaCallback.onResponse(ahaResponse);
            }
            return;
        } else {
            // 错误
            String subCode = H5Utils.getString(result, "resultCode");
            if (chatCallback != null) {
                chatCallback.onResponse(
                        new AromeChatResponse.Error(false, code, subCode, msg));
            }
            if (ahaCallback != null) {
                ahaCallback.onResponse(
                        new AromeAhaResponse.Error(false, code, subCode, msg));
            }
        }
    }

    /**
     * Returns the part of the text not yet delivered. The first chunk is returned whole and cached
     * only if hasNext is true; later chunks always replace the cache. Example: cache "Hello", text
     * "Hello wor" gives " wor". Empty text returns "" without touching the cache.
     */
    private static String getResultText(String key, boolean hasNext, JSONObject item,
                                        HashMap<String, String> map) {
        JSONObject templateData = item.getJSONObject(TEMPLATE_DATA);
        String text = H5Utils.getString(templateData, "text");
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String cacheText = map.get(key);
        if (TextUtils.isEmpty(cacheText)) {
            if (hasNext) {
                map.put(key, H5Utils.getString(templateData, "text"));
            }
            return text;
        }

        map.put(key, H5Utils.getString(templateData, "text"));
        String out = text;
        if (text.startsWith(cacheText)) {
            out = text.substring(cacheText.length());
        } else if (cacheText.endsWith("\n")) {
            String cacheText2 = cacheText.substring(0, cacheText.length() - 1);
            if (text.startsWith(cacheText2)) {
                out = text.substring(cacheText2.length());
            }
        }
        return out;
    }

    /**
     * Items without widgetInfo are skipped silently and items without widgetId are logged and
     * skipped; otherwise the id is recorded, its content replaces any earlier content for that id,
     * and a CardItem is appended.
     */
    private static void addOrRefreshCard(JSONObject chatItem, List<AromeChatResponse.CardItem> cardItemList) {
        JSONObject widgetInfo = chatItem.getJSONObject("widgetInfo");
        if (widgetInfo != null) {
            Long instanceId = widgetInfo.getLong("widgetId");
            if (instanceId == null) {
                AromeExtLogger.info("AromeExt", "chatItem invalid widgetId:" + chatItem.toJSONString());
                return;
            }
            INSTANCE_ID.add(instanceId);
            CURRENT_ID.add(instanceId);

            boolean hasNext = H5Utils.getBoolean(chatItem, "hasNext", false);

            INSTANCE_BIZ_CONTENT.put(instanceId, chatItem);
            AromeChatResponse.CardItem cardItem = new AromeChatResponse.CardItem();
            cardItem.widgetId = instanceId;
            cardItem.hasNext = hasNext;
            cardItemList.add(cardItem);

            // The template is cached per widget id only when WidgetTemplate.isValid accepts it; an
            // invalid one is logged but the card is still returned.
            WidgetTemplate widgetTemplate = new WidgetTemplate(instanceId,
                    widgetInfo.getString("developVersion"),
                    widgetInfo.getString("packageUrl"),
                    widgetInfo.getString("md5"));
            if (WidgetTemplate.isValid(widgetTemplate)) {
                AromeTemplateCache.getInstance().saveAromeTemplate(instanceId, widgetTemplate);
            } else {
                AromeExtLogger.info("AromeExt", "chatItem invalid widgetInfo:" + chatItem.toJSONString());
            }
        }
    }

    /**
     * The stored card JSON is added under "bizContent" to the given query, which is changed in
     * place and also returned; an unknown widget id leaves it unchanged.
     */
    static JSONObject appendBizContent(long widgetId, JSONObject query) {
        // add widget's bizContent
        JSONObject bizContent = null;
        synchronized (INSTANCE_BIZ_CONTENT) {
            bizContent = INSTANCE_BIZ_CONTENT.get(widgetId);
        }
        if (bizContent != null) {
            query.put("bizContent", bizContent);
        }
        return query;
    }

    /**
     * Destroys every widget ever shown and empties the list. INSTANCE_BIZ_CONTENT is left as it
     * is. The class lock keeps handleCallback from adding meanwhile.
     */
    public static void release() {
        synchronized (AromeChatImpl.class) {
            for (Iterator<Long> iterator = INSTANCE_ID.iterator(); iterator.hasNext(); ) {
                Long instanceId = iterator.next();
                // Because INSTANCE_ID keeps duplicates, a card refreshed several times is
                // destroyed once per time it was added.
                AromeExtSdkImpl.destroyWidget(instanceId);
                iterator.remove();
            }
        }
    }

    /**
     * Drops only the stored content, so later appendBizContent calls add nothing for this widget;
     * its id stays in INSTANCE_ID until release.
     */
    static void reset(long widgetId) {
        synchronized (INSTANCE_BIZ_CONTENT) {
            INSTANCE_BIZ_CONTENT.remove(widgetId);
        }
    }
}
