/*
 * Sends agent requests over an IPC client to a streaming service in another app package, checking
 * login first and asking for a login when the user is not logged in. Requests enter as a raw JSON
 * string (sendAhaRequest) or as an AhaRequest (sendData, which converts it to JSON and then calls
 * sendAhaRequest). They are validated, and then sendDataInner calls connect. Once the IPC
 * listener's onReady fires, the pending ipcStatusListener builds the payload with the current user
 * key and sends it after the location check. The singleton shares the user key, the latest status
 * listener, the static session id and the connection state across calls. Each request sends a
 * native start action first and an end action on every early return, error or disconnect.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.common.aha_ipc_sdk.AhaIpcClient;
import com.alipay.android.common.aha_ipc_sdk.AhaIpcConfig;
import com.alipay.android.common.aha_ipc_sdk.AhaIpcListener;
import com.alipay.android.common.aha_ipc_sdk.AhaIpcLogger;
import com.alipay.arome.aromecli.AromeInit;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.aromecli.requst.AromeGetUserInfoRequest;
import com.alipay.arome.aromecli.requst.AromeLoginRequest;
import com.alipay.arome.aromecli.requst.AromeSendNativeEventRequest;
import com.alipay.arome.aromecli.response.AromeGetUserInfoResponse;
import com.alipay.arome.aromecli.response.AromeResponse;
import com.alipay.arome.ext_client_api.AromeExtConstants;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_sdk.aha.AhaCallback;
import com.alipay.arome.ext_client_sdk.aha.AhaRequest;
import com.alipay.arome.ext_client_sdk.response.ChatResponse;

import java.util.ArrayList;

/**
 * A single instance is reached through getInstance, so the IPC client, listeners, user key and
 * session flags are shared by every caller.
 */
class AHAServiceImpl {

    /**
     * Prefix added to every log tag, including tags passed in by the IPC client's logger.
     */
    public static final String TAG = "AHAServiceImpl_";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile AHAServiceImpl sInstance = null;
    private AhaIpcClient client;
    /**
     * Replaced on every connect call. Both onReady implementations call it with true, which
     * triggers the pending send, and onDisconnected calls it with false.
     */
    private ipcStatusListener mIpcStatusListener;
    /**
     * Default IPC listener built in the constructor. The one-argument sendAhaRequest and sendData
     * use it.
     */
    private AhaIpcListener mAhaIpcListener;
    /**
     * Receives error responses and connect and disconnect notices. It may be null, so every use
     * checks for null first.
     */
    private AhaCallback mAhaCallback;
    /**
     * Reset to "" at the start of each login check and filled from the user-info result. It is
     * sent as the x-oagw-userid header and passed to AhaRequest.toJson.
     */
    private String mUserKey;
    /**
     * Static and shared: setsSessionId writes it and aromeAhaEvent reads it for query events.
     */
    static String sSessionId;

    /**
     * Event types handled directly by aromeAhaEvent. Any other type is forwarded as a chat
     * "event".
     */
    static final String EVENT_QUERY = "query";
    static final String EVENT_TRADE_PAY_RESULT = "tradePayResult";
    /**
     * Error code reported when the login request fails or is declined.
     */
    private final String ERROR_LOGOUT = "ERROR_LOGOUT";

    /**
     * True when the last setsSessionId call saw an empty stored id or a different id.
     */
    private boolean isNewSession = false;
    private boolean isSessionEnd = false;

    public static class State {
        /**
         * 未连接
         */
        public static final int DISCONNECTED = 0;
        /**
         * 连接中
         */
        public static final int CONNECTING = 1;
        /**
         * 已连接
         */
        public static final int CONNECTED = 2;
    }

    /**
     * Set to CONNECTING before client.connect, to CONNECTED in onReady and to DISCONNECTED on
     * disconnect. It is volatile because IPC callbacks may run on another thread.
     */
    volatile private int connectState = State.DISCONNECTED;

    /**
     * Bridge from IPC readiness to the queued send. true means the client is ready; false means it
     * disconnected.
     */
    private interface ipcStatusListener {
        void onConnected(boolean connected);
    }

    /**
     * Defers building the payload until the connection is ready, so appendUserKey reads mUserKey
     * after connect has refreshed it.
     */
    private interface AhaDataBuilder {
        String build();
    }

    private AHAServiceImpl() {
        if (client == null) {
            // The IPC config names the target package and service. The logger maps both v and i to
            // info, and adds TAG to each tag.
            AhaIpcConfig config = new AhaIpcConfig.Builder()
                    .targetPackage("com.alipay.arome.app")
                    .targetService("com.alipay.mobile.wallet.manufacture.ability.agent.AgentStreamingIPCService")
                    .logger(new AhaIpcLogger() {
                        @Override
                        public void v(String tag, String message) {
                            AromeExtLogger.info(TAG + tag, message);
                        }

                        @Override
                        public void d(String tag, String message) {
                            AromeExtLogger.debug(TAG + tag, message);
                        }

                        @Override
                        public void i(String tag, String message) {
                            AromeExtLogger.info(TAG + tag, message);
                        }

                        @Override
                        public void w(String tag, String message, Throwable throwable) {
                            AromeExtLogger.warn(TAG + tag, message, throwable);
                        }

                        @Override
                        public void e(String tag, String message, Throwable throwable) {
                            AromeExtLogger.error(TAG + tag, message, throwable);
                        }
                    }).build();
            client = new AhaIpcClient(AromeInit.getApplicationContext(), config);
        }
        if (mAhaIpcListener == null) {
            mAhaIpcListener = new AhaIpcListener() {
                @Override
                public void onReady() {
                    AromeExtLogger.info(TAG, "onReady");
                    // The state is set to CONNECTED before notifying, so code run by onConnected
                    // sees the new state.
                    connectState = State.CONNECTED;
                    if (mIpcStatusListener != null) {
                        mIpcStatusListener.onConnected(true);
                    }
                    if (null != mAhaCallback) {
                        mAhaCallback.onConnected();
                    }
                }

                @Override
                public void onDataReceived(String data) {
                    AromeExtLogger.info(TAG, "onDataReceived data " + data);
                    // Passes no BizCallback. The event listener in aromeAhaEvent passes its own so
                    // that replies reach the event's caller.
                    AromeAhaDataUtil.coverToChatResponse(data, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    AromeExtLogger.info(TAG, "errorCode " + errorCode + " errorMessage " + errorMessage);
                    // Ends the process and reports the error with the numeric code as a string,
                    // e.g. errorCode 5 becomes code "5". connectState is not changed here.
                    onProcessEnd();
                    if (null != mAhaCallback) {
                        mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, errorCode + "", errorMessage));
                    }
                    if (null != mAhaCallback) {
                        mAhaCallback.onDisconnected(errorCode);
                    }
                }

                @Override
                public void onDisconnected(int code) {
                    AromeExtLogger.info(TAG, "onDisconnected " + code);
                    // Clearing the state and notifying with false tells sendDataInner's pending
                    // listener to drop its payload.
                    onProcessEnd();
                    connectState = State.DISCONNECTED;
                    if (mIpcStatusListener != null) {
                        mIpcStatusListener.onConnected(false);
                    }

                    if (null != mAhaCallback) {
                        mAhaCallback.onDisconnected(code);
                    }
                }
            };
        }
    }

    public static AHAServiceImpl getInstance() {
        if (sInstance == null) {
            synchronized (AHAServiceImpl.class) {
                if (sInstance == null) {
                    sInstance = new AHAServiceImpl();
                }
            }
        }
        return sInstance;
    }

    public void setAhaCallback(AhaCallback ahaCallback) {
        mAhaCallback = ahaCallback;
    }

    public AhaCallback getAhaCallback() {
        return mAhaCallback;
    }

    /**
     * Checks login through a user-info request. If the user is logged in, it connects the client
     * with the given listener. If not, it asks for a login, and on success calls connect again,
     * which repeats the login check. On failure it reports ERROR_LOGOUT.
     */
    private void connect(ipcStatusListener ipcStatusListener, AhaIpcListener ahaIpcListener) {
        mIpcStatusListener = ipcStatusListener;
        AromeExtLogger.info(TAG, "connect ipcStatusListener " + ipcStatusListener + " ahaIpcListener " + ahaIpcListener);
        isLogin(new AromeServiceTask.Callback<AromeGetUserInfoResponse>() {
            @Override
            public void onCallback(AromeGetUserInfoResponse aromeResponse) {
                boolean isLogin = false;
                // Cleared first, so a failed or malformed check leaves the key as "" rather than
                // the previous user's key.
                mUserKey = "";
                try {
                    if (aromeResponse.success) {
                        // The message is JSON whose "result" field is itself a JSON string holding
                        // isLogin and userKey, so it is parsed twice. A missing level leaves
                        // isLogin false.
                        JSONObject response = H5Utils.parseObject(aromeResponse.message);
                        if (response != null) {
                            JSONObject result = H5Utils.parseObject(response.getString("result"));
                            if (result != null) {
                                isLogin = H5Utils.getBoolean(result, "isLogin", false);
                                mUserKey = H5Utils.getString(result, "userKey");
                            }
                        }
                    }
                } catch (Exception e) {
                    AromeExtLogger.error(TAG, "connect before isLogin error ", e);
                } finally {
                    // The finally block runs on success and on exception alike, so every outcome
                    // either connects or starts a login.
                    onProcessEnd();
                    AromeExtLogger.info(TAG, "connect before isLogin " + isLogin + " userKey " + mUserKey);
                    if (isLogin) {
                        connectState = State.CONNECTING;
                        try {
                            client.connect(ahaIpcListener);
                        } catch (Exception e) {
                            AromeExtLogger.error(TAG, "connect error ", e);
                        }
                    } else {
                        AromeLoginRequest request = new AromeLoginRequest();
                        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeResponse>() {
                            @Override
                            public void onCallback(AromeResponse aromeResponse) {
                                AromeExtLogger.info(TAG, "AromeLoginRequest " + aromeResponse);
                                if (aromeResponse.success && aromeResponse.code == AromeExtConstants.RESPONSE_CODE_SUCCESS) {
                                    // Passes mIpcStatusListener, the listener stored at the start
                                    // of this connect unless a later connect call has replaced it.
                                    connect(mIpcStatusListener, ahaIpcListener);
                                } else {
                                    if (null != mAhaCallback) {
                                        mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, ERROR_LOGOUT, "User is logout."));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sets the state to DISCONNECTED directly, without waiting for the listener's onDisconnected.
     */
    public void disconnect() {
        onProcessEnd();
        client.disconnect();
        connectState = State.DISCONNECTED;
    }

    public void sendAhaRequest(String request) {
        sendAhaRequest(request, mAhaIpcListener);
    }

    public void sendAhaRequest(String request, AhaIpcListener ahaIpcListener) {
        onProcessStart();
        // TextUtils.isEmpty already covers null. onProcessStart has already been sent, so each
        // early return sends onProcessEnd.
        if (request == null || TextUtils.isEmpty(request)) {
            onProcessEnd();
            return;
        }

        // A null parse result is reported as INVALID_PARAMETER, and the process end is sent.
        JSONObject reqObject = H5Utils.parseObject(request);
        if (reqObject == null) {
            AromeExtLogger.error(TAG, "sendAhaRequest params missing");
            if (null != mAhaCallback) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }

        String url = H5Utils.getString(reqObject, "url");
        JSONObject meta = reqObject.getJSONObject("meta");
        JSONObject header = reqObject.getJSONObject("header");
        // Requires a non-empty url, a meta object, a header object and a non-empty Authorization
        // value in the header. appendUserKey depends on the header being present.
        if (TextUtils.isEmpty(url) || meta == null || header == null || TextUtils.isEmpty(H5Utils.getString(header, "Authorization"))) {
            AromeExtLogger.error(TAG, "sendAhaRequest params missing");
            if (null != mAhaCallback) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }

        // Request data is added before the copy, so the payload built later includes it.
        AromeAhaDataUtil.appendRequestData(reqObject);

        JSONObject finalReqData = (JSONObject) reqObject.clone();

        // The payload is built later, inside the ready callback, so the user key is the one
        // fetched by this connect.
        sendDataInner(new AHAServiceImpl.AhaDataBuilder() {
            @Override
            public String build() {
                return appendUserKey(finalReqData);
            }
        }, ahaIpcListener);
    }

    private String appendUserKey(JSONObject requestData) {
        JSONObject header = requestData.getJSONObject("header");
        // Overwrites any x-oagw-userid already in the header with the key fetched by the latest
        // login check.
        header.put("x-oagw-userid", mUserKey);
        return requestData.toString();
    }

    public void sendData(AhaRequest ahaRequest) {
        sendData(ahaRequest, mAhaIpcListener);
    }

    /**
     * Validates the request, fills in reqNo and location when they are missing, records the
     * session and then sends through sendAhaRequest. toJson gets the key from the previous connect
     * (null before the first one); appendUserKey writes the refreshed key into the header later.
     */
    public void sendData(AhaRequest ahaRequest, AhaIpcListener ahaIpcListener) {
        onProcessStart();
        if (null == ahaRequest) {
            onProcessEnd();
            return;
        }

        // url, authorization and sessionId are all required. A null request returns silently after
        // onProcessStart and onProcessEnd.
        if (TextUtils.isEmpty(ahaRequest.url) || TextUtils.isEmpty(ahaRequest.authorization) || TextUtils.isEmpty(ahaRequest.sessionId)) {
            AromeExtLogger.error(TAG, "sendData request params missing");
            if (null != mAhaCallback) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }

        // A missing request number gets a freshly generated one.
        if (TextUtils.isEmpty(ahaRequest.reqNo)) {
            ahaRequest.reqNo = AromeExtSdkImpl.generateReqNo();
        }

        // Location falls back to the message receiver's current location. If there is no receiver
        // or no location, the list stays null or empty.
        if (null == ahaRequest.locationList || ahaRequest.locationList.isEmpty()) {
            JSONObject locationJson = AromeExtSdkImpl.getMessageRecevier() == null ? null : AromeExtSdkImpl.getMessageRecevier().getCurrentLocation();
            if (null != locationJson) {
                ahaRequest.locationList = new ArrayList<JSONObject>();
                ahaRequest.locationList.add(locationJson);
            }
        }

        // Runs before the send, so isNewSession and isSessionEnd describe this request's session.
        setsSessionId(ahaRequest.sessionId);

        sendAhaRequest(ahaRequest.toJson(mUserKey), ahaIpcListener);
    }

    private void isLogin(AromeServiceTask.Callback<AromeGetUserInfoResponse> callback) {
        AromeGetUserInfoRequest request = new AromeGetUserInfoRequest();
        AromeServiceInvoker.invoke(request, callback);
    }

    public void sendDataInner(AhaDataBuilder dataBuilder, AhaIpcListener ahaIpcListener) {
        AromeExtLogger.info(TAG, "sendDataInner userKey " + mUserKey);
        try {
            connect(new ipcStatusListener() {
                @Override
                public void onConnected(boolean connected) {
                    AromeExtLogger.info(TAG, "onConnected " + connected);
                    // On false (disconnect), nothing is built or sent and this payload is dropped.
                    if (connected) {
                        String data = dataBuilder.build();
                        AromeExtLogger.info(TAG, "sendData " + data);
                        // Sends the string handed back by checkLocationList, which may differ from
                        // the data passed in.
                        AromeAhaDataUtil.checkLocationList(data, new AromeAhaDataUtil.sendDataReady() {
                            @Override
                            public void onReady(String sendData) {
                                AromeExtLogger.info(TAG, "sendData onReady " + sendData);
                                client.sendData(sendData);
                            }
                        });
                    }
                }
            }, ahaIpcListener);
        } catch (Exception e) {
            AromeExtLogger.error(TAG, "sendData error ", e);
        }
    }

    /**
     * Handles three cases. A query event becomes an AhaRequest sent over IPC, with replies going
     * to bizCallback. A trade-pay result updates the session-end flag. Any other type is forwarded
     * through AromeChatImpl.
     */
    public void aromeAhaEvent(String eventType, String eventData, BizCallback bizCallback) {
        switch (eventType) {
            case EVENT_QUERY:
                JSONObject event = H5Utils.parseObject(eventData);
                if (null == event) {
                    if (null != bizCallback) {
                        bizCallback.onReceivedMessage(BizCallback.CODE_FAILED, "invalid eventData!");
                    }
                    return;
                }

                // Authorization comes from the AhaCallback's request parameters. Without a
                // callback or its parameters the event fails, with the same "invalid eventData!"
                // message.
                JSONObject reqParams = null == getAhaCallback() ? null : getAhaCallback().getRequestParams();
                if (null == reqParams) {
                    if (null != bizCallback) {
                        bizCallback.onReceivedMessage(BizCallback.CODE_FAILED, "invalid eventData!");
                    }
                    return;
                }

                AhaRequest ahaRequest = new AhaRequest();
                ahaRequest.authorization = H5Utils.getString(reqParams, "authorization");
                ahaRequest.query = H5Utils.getString(event, "query");
                ahaRequest.url = H5Utils.getString(event, "url");
                // Reuses the session id from the last sendData. If there was none, sendData
                // rejects the request as INVALID_PARAMETER.
                ahaRequest.sessionId = sSessionId;
                String locations = H5Utils.getString(event, "locationList");
                if (!TextUtils.isEmpty(locations)) {
                    // The locationList field is a JSON array string, e.g. "[{...},{...}]", parsed
                    // into a list of objects.
                    ahaRequest.locationList = JSON.parseArray(locations, JSONObject.class);
                }

                ahaRequest.reqNo = AromeExtSdkImpl.generateReqNo();
                // Adds reqNo and sessionId to the event's own extInfo, so they travel inside
                // params too.
                JSONObject extInfo = event.getJSONObject("extInfo");
                if (null != extInfo) {
                    extInfo.put("reqNo", ahaRequest.reqNo);
                    extInfo.put("sessionId", ahaRequest.sessionId);
                }
                ahaRequest.params = event;

                // Matches the default listener, except that received data goes to this event's
                // bizCallback.
                sendData(ahaRequest, new AhaIpcListener() {
                    @Override
                    public void onReady() {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onReady");
                        connectState = State.CONNECTED;
                        if (mIpcStatusListener != null) {
                            mIpcStatusListener.onConnected(true);
                        }
                        if (null != mAhaCallback) {
                            mAhaCallback.onConnected();
                        }
                    }

                    @Override
                    public void onDataReceived(String data) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onDataReceived data " + data);
                        AromeAhaDataUtil.coverToChatResponse(data, bizCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent errorCode " + errorCode + " errorMessage " + errorMessage);
                        onProcessEnd();
                        if (null != mAhaCallback) {
                            mAhaCallback.onResponse(new AromeAhaResponse.Error(false, 1, errorCode + "", errorMessage));
                        }
                        if (null != mAhaCallback) {
                            mAhaCallback.onDisconnected(errorCode);
                        }
                    }

                    @Override
                    public void onDisconnected(int code) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onDisconnected " + code);
                        onProcessEnd();
                        connectState = State.DISCONNECTED;
                        if (mIpcStatusListener != null) {
                            mIpcStatusListener.onConnected(false);
                        }

                        if (null != mAhaCallback) {
                            mAhaCallback.onDisconnected(code);
                        }
                    }
                });
                break;
            case EVENT_TRADE_PAY_RESULT:
                JSONObject data = H5Utils.parseObject(eventData);
                if (null == data) {
                    if (null != bizCallback) {
                        bizCallback.onReceivedMessage(BizCallback.CODE_FAILED, "invalid eventData!");
                    }
                    return;
                }
                // An absent isSessionEnd is read as false, which clears the flag.
                boolean isSessionEnd = H5Utils.getBoolean(data, "isSessionEnd", false);
                setSessionEnd(isSessionEnd);
                break;
            default:
                // An unknown event is wrapped as {"eventType":..., "eventData":...} and sent as a
                // chat "event". Its code and message are passed through to bizCallback.
                JSONObject eventRequest = new JSONObject();
                eventRequest.put("eventType", eventType);
                eventRequest.put("eventData", eventData);
                AromeChatImpl.chatInner("event", eventRequest.toJSONString(), new AromeServiceTask.Callback<ChatResponse>() {
                    @Override
                    public void onCallback(ChatResponse aromeResponse) {
                        if (null != bizCallback) {
                            bizCallback.onReceivedMessage(aromeResponse.code, aromeResponse.message);
                        }
                    }
                });
                break;
        }
    }

    public void onProcessStart() {
        notifyPrecessManager(true);
    }

    public void onProcessEnd() {
        notifyPrecessManager(false);
    }

    /**
     * Sends the native event "ampeProcessManageAction" with action "start" or "end". The response
     * is ignored.
     */
    private void notifyPrecessManager(boolean isStart) {
        AromeSendNativeEventRequest request = new AromeSendNativeEventRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", isStart ? "start" : "end");
        request.eventData = jsonObject.toJSONString();
        request.eventName = "ampeProcessManageAction";
        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse aromeResponse) {

            }
        });
    }

    public void setsSessionId(String sessionId) {
        // If the stored id is "a", then "a" is not new and "b" is new. An empty stored id always
        // counts as new, so the session-end flag is reset.
        isNewSession = TextUtils.isEmpty(sSessionId) || !sSessionId.equals(sessionId);
        sSessionId = sessionId;
        if (isNewSession) {
            AromeExtLogger.info(TAG, "setsSessionId isNewSession");
            setSessionEnd(false);
        }
    }

    public boolean isNewSession() {
        return isNewSession;
    }

    /**
     * Written by tradePayResult events, and reset to false whenever a new session id arrives.
     */
    public void setSessionEnd(boolean isSessionEnd) {
        AromeExtLogger.info(TAG, "setSessionEnd " + isSessionEnd);
        this.isSessionEnd = isSessionEnd;
    }

    public boolean isSessionEnd() {
        return this.isSessionEnd;
    }
}
