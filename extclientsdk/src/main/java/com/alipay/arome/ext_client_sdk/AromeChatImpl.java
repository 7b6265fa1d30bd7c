/*
 * Sends chat queries, replies and events to the remote service, and turns the service's answers
 * into AromeChatResponse objects for the caller. Every request is a ChatRequest built by
 * chatInner, with a chat type and JSON options text, and sent through AromeServiceInvoker. Both
 * direct replies and results pushed through the "chatSync" remote callback go to handleCallback.
 * handleCallback splits a reply's chatList into a text item, a TTS item and widget cards. Static
 * state is shared between calls: the last session id, the sync callback, per-widget biz content,
 * the recorded and currently shown widget ids, and per-request stream buffers. Pushed chat results
 * only reach the caller after chatSync has registered the callback.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.ext_client_api.AromeExtConstants;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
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

class AromeChatImpl {
    final static String CHAT = "chat";
    final static String CHAT_LIST = "chatList";
    final static String TEMPLATE_DATA = "templateData";

    /**
     * The key whose value decides how handleCallback treats a chat item: NATIVE becomes the text
     * item, TTS becomes the TTS item, and any other value, including a missing key, is treated as
     * a widget card.
     */
    final static String CHAT_TYPE = "templateType";
    final static String CHAT_TYPE_TEXT = "NATIVE";
    final static String CHAT_TYPE_TTS = "TTS";

    @Deprecated
    final static String EVENT_START_ACT = "startAct";
    @Deprecated
    final static String EVENT_SHOW_APP = "showApp";
    @Deprecated
    final static String EVENT_END_ACT = "endAct";
    final static String EVENT_TRADE_PAY = "actTradePay";
    final static String EVENT_QUERY = "query";


    /**
     * Set by chat from the caller's options, and replaced by the sessionId of each reply that has
     * code 0. aromeChatEvent uses it to fill in a query that has no sessionId.
     */
    static String sSessionId;
    /**
     * Replaced by chatSync only when it is given a non-null callback. Query events from
     * aromeChatEvent also send their parsed result here.
     */
    static ChatCallback sSyncBizCallback = null;
    /**
     * Maps a widget id to the whole chat item last received for it. addOrRefreshCard writes it,
     * appendBizContent reads it and reset removes it.
     */
    private static final ConcurrentHashMap<Long, JSONObject> INSTANCE_BIZ_CONTENT = new ConcurrentHashMap<>();
    /**
     * Gets one id for each card item received, with no duplicate check. release destroys each id
     * and empties the list.
     */
    private static final List<Long> INSTANCE_ID = new ArrayList<>();

    /**
     * Holds the widget ids of the latest successful reply. It is emptied at the start of each
     * successful parse, and chatSync's error path reads it.
     */
    private static final List<Long> CURRENT_ID = new ArrayList<>();

    /**
     * Keyed by "sessionId_reqNo". Each value is the full text streamed so far for that request,
     * which getResultText uses to return only the new part.
     */
    private static final HashMap<String, String> STREAM_TEXT_MAP = new HashMap<>();
    private static final HashMap<String, String> STREAM_TTS_MAP = new HashMap<>();

    /**
     * An empty sessionId fails at once with an Error of code 1 and sends nothing. Otherwise the
     * caller's options object is changed in place: it gets a reqNo and a location if they are
     * missing, and is then sent as a query.
     */
    static synchronized void chat(ChatOptions options, final ChatCallback chatCallback) {
        if (TextUtils.isEmpty(options.sessionId)) {
            chatCallback.onResponse(new AromeChatResponse.Error(false, 1, "INVALID_PARAMETER",
                    "invalid sessionId!"));
            return;
        }

        // Stored before sending, so that later events without a sessionId reuse this session.
        AromeChatImpl.sSessionId = options.sessionId;

        // 若无 reqNo，则生成唯一的 reqNo
        if (TextUtils.isEmpty(options.reqNo)) {
            options.reqNo = AromeExtSdkImpl.generateReqNo();
        }
        // Fills locations only when the caller gave none. If no receiver or current location is
        // known, locationList stays as it was.
        if (options.locationList == null || options.locationList.isEmpty()) {
            JSONObject location = AromeExtSdkImpl.getMessageRecevier() == null ? null : AromeExtSdkImpl.getMessageRecevier().getCurrentLocation();
            if (location != null) {
                options.locationList = new ArrayList<>();
                options.locationList.add(location);
            }
        }
        // The string form of the options object is the request payload. The reply's code and
        // message are parsed by handleCallback for chatCallback.
        chatInner(EVENT_QUERY, options.toString(), new AromeServiceTask.Callback<ChatResponse>() {
            @Override
            public void onCallback(ChatResponse chatResponse) {
                handleCallback(chatResponse.code, chatResponse.message, chatCallback);
            }
        });
    }

    /**
     * Every request in this class passes through here. chatType picks the operation ("query",
     * "response" or "event") and options carries the JSON text.
     */
    static void chatInner(String chatType, String options, AromeServiceTask.Callback<ChatResponse>
            callback) {
        ChatRequest chatRequest = new ChatRequest();
        chatRequest.chatType = chatType;
        chatRequest.options = options;
        AromeServiceInvoker.invoke(chatRequest, callback);

    }

    /**
     * Wraps content as {"content": ...} and sends it as a "response". The reply is parsed the same
     * way as for chat.
     */
    static synchronized void chatResp(String content, final ChatCallback chatCallback) {
        JSONObject options = new JSONObject();
        options.put("content", content);
        chatInner("response", options.toJSONString(),
                new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse chatResponse) {
                        handleCallback(chatResponse.code, chatResponse.message, chatCallback);
                    }
                });
    }

    /**
     * The stop event's eventData is itself JSON text holding sessionId and reqNo, so it is encoded
     * twice inside options. The reply is only logged.
     */
    static synchronized void stopChat(String sessionId, String reqNo) {
        JSONObject eventdata = new JSONObject();
        eventdata.put("sessionId", sessionId);
        eventdata.put("reqNo", reqNo);
        JSONObject options = new JSONObject();
        options.put("eventType", "stop");
        options.put("eventData", eventdata.toJSONString());
        // The spec is cleared before the request goes out, whatever the reply turns out to be.
        AromeSpecManager.getInstance().setSpecJson("");
        chatInner("event", options.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
            @Override
            public void onCallback(ChatResponse chatResponse) {
                AromeExtLogger.info("AromeExt", "stopChat onCallback: " + chatResponse.toString());
            }
        });
    }

    /**
     * The handler uses the syncCallback argument given at registration, not the static field. If
     * it is registered with null, handleCallback returns early, so error and chat results reach no
     * caller, although bizError is still sent.
     */
    static synchronized void chatSync(ChatCallback syncCallback) {
        if (syncCallback != null) {
            AromeChatImpl.sSyncBizCallback = syncCallback;
        }

        AromeServiceInvoker.registerRemoteCallback("chatSync", new AromeServiceTask.Callback<String>() {
            @Override
            public void onCallback(String result) {
                JSONObject object = H5Utils.parseObject(result);
                String callbackType = H5Utils.getString(object, "remoteType");
                String remoteData = H5Utils.getString(object, "remoteData");

                // The pushed JSON carries remoteType and remoteData. "error" notifies the widgets
                // and then reports a failure, "chat" is parsed as a successful reply, "tradePay"
                // goes to the message receiver if one is set, and any other type is ignored.
                if ("error".equals(callbackType)) {
                    // The class lock, which handleCallback holds while it refills CURRENT_ID.
                    synchronized (AromeChatImpl.class) {
                        for (long id : CURRENT_ID) {
                            // 通知所以正在显示的 widget bizError
                            AromeExtSdkImpl.bizError(id, remoteData);
                        }
                    }
                    // The whole pushed JSON is passed as msg with code 1, so the error's
                    // resultCode comes from that outer object's "resultCode".
                    handleCallback(1, result, syncCallback);

                } else if ("chat".equals(callbackType)) {
                    handleCallback(0, remoteData, syncCallback);
                } else if ("tradePay".equals(callbackType) && AromeExtSdkImpl.getMessageRecevier() != null) {
                    // Transfer message bus message to native.
                    AromeExtSdkImpl.getMessageRecevier().onReceivedMessage(MessageRecevier.CHAT_WIDGET_TRADE_PAY, remoteData);
                }
            }
        });
    }

    /**
     * 业务事件通知
     */
    static void aromeChatEvent(String eventType, String eventData, BizCallback callback) {
        // eventType must not be null, since a switch on a null String throws NullPointerException.
        // "query" is handled as a chat query, and any other type is wrapped as a generic event.
        switch (eventType) {
            case AromeChatImpl.EVENT_QUERY:
                JSONObject dataJson = H5Utils.parseObject(eventData);
                // null for null, empty or malformed text, or text that is not a JSON object.
                if (dataJson == null) {
                    if (callback != null) {
                        callback.onReceivedMessage(BizCallback.CODE_FAILED, "invalid eventData!");
                    }
                    return;
                }
                // Missing ids get defaults. For example, {"query":"hi"} is sent with the stored
                // session and a new reqNo added.
                if (TextUtils.isEmpty(dataJson.getString("sessionId"))) {
                    dataJson.put("sessionId", AromeChatImpl.sSessionId);
                }
                if (TextUtils.isEmpty(dataJson.getString("reqNo"))) {
                    dataJson.put("reqNo", AromeExtSdkImpl.generateReqNo());
                }
                chatInner(EVENT_QUERY, dataJson.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse chatResponse) {
                        AromeExtLogger.info("AromeExt", "onCallback: " + chatResponse.toString());
                        // The BizCallback gets "success" on the success code, and the service
                        // message otherwise. The same reply is then parsed in full for
                        // sSyncBizCallback, so a query result arrives both ways.
                        String result = "";
                        if (chatResponse.code == AromeExtConstants.RESPONSE_CODE_SUCCESS) {
                            result = "success";
                        } else {
                            result = chatResponse.message;
                        }
                        if (callback != null) {
                            callback.onReceivedMessage(chatResponse.code, result);
                        }
                        handleCallback(chatResponse.code, chatResponse.message, AromeChatImpl.sSyncBizCallback);
                    }
                });
                break;
            default:
                // eventData is put in as the raw string it came as, without being parsed.
                JSONObject options = new JSONObject();
                options.put("eventType", eventType);
                options.put("eventData", eventData);
                chatInner("event", options.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse chatResponse) {
                        if (callback != null) {
                            callback.onReceivedMessage(chatResponse.code, chatResponse.message);
                        }
                    }
                });
                break;
        }
    }

    /**
     * 处理 RPC 返回结果
     */
    private static synchronized void handleCallback(final int code, final String msg, final ChatCallback chatCallback) {
        // Delegates with no raw reply and no AHA callback, so the chat callback gets a plain
        // AromeChatResponse.
        handleCallback(code, msg, null, chatCallback, null);
    }

    /**
     * An AHA reply: the AhaCallback gets the parsed response with out, the raw reply, as data.
     */
    static synchronized void handleCallback(int code, String msg, String out, AhaCallback ahaCallback) {
        handleCallback(code, msg, out, null, ahaCallback);
    }

    /**
     * Parses msg as JSON. A code of 0 with parseable JSON yields a filled success response;
     * anything else yields Error objects. It returns early when there is no callback to notify.
     */
    private static synchronized void handleCallback(final int code, final String msg, final String out,
                                                    final ChatCallback chatCallback, final AhaCallback ahaCallback) {
        AromeExtLogger.info("AromeExt", "handleCallback : " + chatCallback + ", code: " + code + ", msg: " + msg);

        if (chatCallback == null && ahaCallback == null) {
            return;
        }

        // Built in every case, but only used when an AHA callback is present. It can be assigned
        // to AromeChatResponse, so the same parsing code fills it.
        AromeAhaResponse ahaResponse = new AromeAhaResponse();
        ahaResponse.data = out;
        AromeChatResponse chatResponse = ahaCallback == null ? new AromeChatResponse() : ahaResponse;

        JSONObject jsonObject = H5Utils.parseObject(msg);
        chatResponse.sessionId = H5Utils.getString(jsonObject, "sessionId");
        // With code 0 the stored session is replaced by the sessionId that was read, before
        // checking that msg parsed at all.
        if (code == 0) {
            AromeChatImpl.sSessionId = chatResponse.sessionId;
            AromeExtLogger.info("AromeExt", "handleCallback : sessionId set set");
        } else {
            AromeExtLogger.info("AromeExt", "handleCallback : sessionId stay");
        }

        chatResponse.reqNo = H5Utils.getString(jsonObject, "reqNo");

        // A code of 0 with unparseable msg falls to the error branch, which then reports code 0
        // with success false.
        if ((0 == code) && (jsonObject != null)) {
            chatResponse.success = true;
            chatResponse.code = 0;
            if (jsonObject.containsKey("isSessionLocked")) {
                chatResponse.isSessionLocked = H5Utils.getBoolean(jsonObject, "isSessionLocked", false);
            }
            if (jsonObject.containsKey("intentCode")) {
                chatResponse.intentCode = H5Utils.getString(jsonObject, "intentCode");
            }
            chatResponse.extInfo = jsonObject.getJSONObject("extInfo");
            // For sessionId "s1" and reqNo "r2" the key is "s1_r2". The text and TTS maps share
            // it.
            String key = chatResponse.sessionId + "_" + chatResponse.reqNo;
            JSONArray chatList = jsonObject.getJSONArray(CHAT_LIST);
            chatResponse.hasStream = H5Utils.getBoolean(jsonObject, "hasStream", false);
            chatResponse.cardItemList = new ArrayList<>();
            // Emptied on every successful reply and refilled by addOrRefreshCard, so a reply
            // without cards leaves it empty.
            CURRENT_ID.clear();
            if (chatList != null && chatList.size() > 0) {
                JSONObject chatItem;
                for (int i = 0; i < chatList.size(); i++) {
                    // Each element is cast to JSONObject, so an element of another kind throws
                    // ClassCastException.
                    chatItem = (JSONObject) chatList.get(i);
                    boolean hasNext = H5Utils.getBoolean(chatItem, "hasNext", false);

                    // With several NATIVE items, each one replaces textItem, so only the last is
                    // kept. TTS items behave the same way.
                    if (CHAT_TYPE_TEXT.equals(chatItem.getString(CHAT_TYPE))) {
                        chatResponse.textItem = new AromeChatResponse.TextItem();
                        chatResponse.textItem.hasNext = hasNext;
                        chatResponse.textItem.text = AromeChatImpl.getResultText(key, chatResponse.textItem.hasNext, chatItem, STREAM_TEXT_MAP);
                    } else if (CHAT_TYPE_TTS.equals(chatItem.getString(CHAT_TYPE))) {
                        chatResponse.ttsItem = new AromeChatResponse.TTSItem();
                        chatResponse.ttsItem.hasNext = hasNext;
                        chatResponse.ttsItem.tts = AromeChatImpl.getResultText(key, chatResponse.ttsItem.hasNext, chatItem, STREAM_TTS_MAP);
                    } else {
                        AromeChatImpl.addOrRefreshCard(chatItem, chatResponse.cardItemList);
                    }

                }
            }
            AromeExtLogger.info("AromeExt", "handleCallback result: " + chatCallback +
                    ", response: " + chatResponse.toString());
            if (chatCallback != null) {
                chatCallback.onResponse(chatResponse);
            }
            if (ahaCallback != null) {
                ahaCallback.onResponse(chatResponse);
            }
        } else {
            // The error carries the resultCode found in msg, and the whole msg as its result
            // message.
            String resultCode = H5Utils.getString(jsonObject, "resultCode");
            if (chatCallback != null) {
                chatCallback.onResponse(new AromeChatResponse.Error(false, code, resultCode, msg));
            }
            if (ahaCallback != null) {
                ahaCallback.onResponse(new AromeAhaResponse.Error(false, code, resultCode, msg));
            }
        }
    }

    /**
     * Returns only the part of the text that is new since the last chunk for this key. For
     * example, "Hel" (hasNext true) returns "Hel", then "Hello" returns "lo". With a stored "Hi\n"
     * and new text "Hi there", the newline is dropped from the prefix and " there" is returned.
     * Text that matches neither case is returned whole, and empty text returns "" without touching
     * the map.
     */
    private static String getResultText(String key, boolean hasNext, JSONObject chatItem,
                                        HashMap<String, String> streamMap) {
        String text;
        JSONObject templateData = chatItem.getJSONObject(TEMPLATE_DATA);
        String result = H5Utils.getString(templateData, "text");
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        String oldText = streamMap.get(key);
        // With no earlier chunk, the text is stored only when more chunks follow, so a reply that
        // arrives complete leaves no entry.
        if (TextUtils.isEmpty(oldText)) {
            if (hasNext) {
                streamMap.put(key, H5Utils.getString(templateData, "text"));
            }
            text = result;
        } else {
            // Once a key exists, every later chunk replaces the stored text, the last chunk
            // (hasNext false) included.
            streamMap.put(key, H5Utils.getString(templateData, "text"));
            if (result.startsWith(oldText)) {
                text = result.substring(oldText.length());
            } else if (oldText.endsWith("\n")) {
                String prefix = oldText.substring(0, oldText.length() - 1);
                if (result.startsWith(prefix)) {
                    text = result.substring(prefix.length());
                } else {
                    text = result;
                }
            } else {
                text = result;
            }
        }
        return text;
    }

    /**
     * Items without widgetInfo are skipped silently, and items without a widgetId are logged and
     * skipped. Otherwise the id is recorded in both lists, the item replaces any biz content
     * stored for that id, and a CardItem is added.
     */
    private static void addOrRefreshCard(JSONObject chatItem, List<AromeChatResponse.CardItem> cardList) {
        JSONObject widgetInfo = chatItem.getJSONObject("widgetInfo");
        if (widgetInfo != null) {
            Long widgetId = widgetInfo.getLong("widgetId");
            if (null == widgetId) {
                AromeExtLogger.info("AromeExt", "chatItem invalid widgetId:" +
                        chatItem.toJSONString());
                return;
            }
            INSTANCE_ID.add(widgetId);
            CURRENT_ID.add(widgetId);

            boolean hasNext = H5Utils.getBoolean(chatItem, "hasNext", false);

            // 保存 bizContent
            INSTANCE_BIZ_CONTENT.put(widgetId, chatItem);
            // 构建 CardItem 列表项
            AromeChatResponse.CardItem cardItem = new AromeChatResponse.CardItem();
            cardItem.widgetId = widgetId;
            cardItem.hasNext = hasNext;
            cardList.add(cardItem);

            WidgetTemplate template = new WidgetTemplate(widgetId, widgetInfo.getString("developVersion"),
                    widgetInfo.getString("packageUrl"), widgetInfo.getString("md5"));
            // An invalid template is only logged. The card still stays in the list.
            if (WidgetTemplate.isValid(template)) {
                AromeTemplateCache.getInstance().saveAromeTemplate(widgetId, template);
            } else {
                AromeExtLogger.info("AromeExt", "chatItem invalid widgetInfo:" + chatItem.toJSONString());
            }
        }
    }

    /**
     * Adds the stored chat item as "bizContent" to queryData and returns that same object. An
     * unknown id leaves it unchanged.
     */
    static JSONObject appendBizContent(long widgetId, JSONObject queryData) {
        JSONObject bizContent;
        synchronized (INSTANCE_BIZ_CONTENT) {
            bizContent = INSTANCE_BIZ_CONTENT.get(widgetId);
        }
        if (bizContent != null) {
            queryData.put("bizContent", bizContent);
        }
        return queryData;
    }

    /**
     * Destroys every recorded widget and empties the list. iterator.remove() allows removal while
     * walking it, and the class lock keeps handleCallback from adding meanwhile.
     */
    public static void release() {
        synchronized (AromeChatImpl.class) {
            Iterator<Long> iterator = INSTANCE_ID.iterator();
            while (iterator.hasNext()) {
                AromeExtSdkImpl.destroyWidget(iterator.next());
                iterator.remove();
            }
        }
    }

    /**
     * Removes only the biz content. The id stays in INSTANCE_ID until release.
     */
    static void reset(long widgetId) {
        synchronized (INSTANCE_BIZ_CONTENT) {
            INSTANCE_BIZ_CONTENT.remove(widgetId);
        }
    }
}
