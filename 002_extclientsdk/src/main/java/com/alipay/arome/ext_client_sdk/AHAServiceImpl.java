/*
 * Keeps one shared client that forwards requests from SDK callers to a service in another app over
 * IPC, and only connects once the user is confirmed to be logged in. The three entry points,
 * sendAhaRequest, sendData and aromeAhaEvent, each check their input and then pass a deferred
 * payload builder to sendDataInner. sendDataInner calls connect, which asks whether the user is
 * logged in and either starts a login and retries or marks CONNECTING and connects the IPC client.
 * When the IPC listener reports onReady, the stored ipcStatusListener builds the payload with the
 * freshly read user key and sends it. Replies go to AromeAhaDataUtil, and errors and disconnects
 * go to the registered AhaCallback. Native start and end events are sent around request handling
 * through onProcessStart and onProcessEnd.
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
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_sdk.aha.AhaCallback;
import com.alipay.arome.ext_client_sdk.aha.AhaRequest;

import java.util.ArrayList;

/**
 * Package-private and used as a singleton through getInstance. Its state is shared by all callers:
 * connection state, user key, the pending status listener and the static session id.
 */
class AHAServiceImpl {


    /**
     * Values stored in connectState: CONNECTING just before client.connect, CONNECTED in onReady,
     * and DISCONNECTED in onDisconnected or disconnect().
     */
    public static class State {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
    }

    /**
     * Holds what should happen once a connection attempt ends. sendDataInner supplies one that
     * sends the payload on true, and both IPC listeners call it from onReady and onDisconnected.
     */
    private interface ipcStatusListener {
        void onConnected(boolean isConnected);
    }

    /**
     * Defers building the payload until onReady fires, so the payload reads mUserKey after
     * connect's login check has refreshed it rather than when the request was made.
     */
    private interface AhaDataBuilder {
        String build();
    }

    public static final String TAG = "AHAServiceImpl_";

    /**
     * Declared volatile so a write made by one thread is visible to other threads that read it.
     */
    private volatile int connectState = State.DISCONNECTED;
    private AhaIpcClient client;
    private AhaIpcListener mAhaIpcListener;
    /**
     * Reset to an empty string on every login check and then filled from the userKey in the
     * response. It is sent as the x-oagw-userid header or passed to AhaRequest.toJson.
     */
    private String mUserKey;

    private AhaCallback mAhaCallback;
    /**
     * Static, so it lives beyond any one request. It is set by sendData and setsSessionId, and
     * read by aromeAhaEvent so that a query event reuses the last recorded session.
     */
    static String sSessionId;
    private final String ERROR_LOGOUT = "ERROR_LOGOUT";

    /**
     * There is only one slot. Each sendDataInner call replaces it, so a later onReady notifies
     * only the listener that was set most recently.
     */
    private ipcStatusListener mIpcStatusListener;

    private static volatile AHAServiceImpl sInstance = null;

    static final String EVENT_QUERY = "query";


    /**
     * Configures the IPC client with its target package and service, and routes the client's log
     * levels into AromeExtLogger with the TAG prefix. Verbose output is logged at info level. The
     * constructor also builds the default listener used by the single-argument send methods.
     */
    private AHAServiceImpl() {
        if (client == null) {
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
                        public void w(String tag, String message, Throwable tr) {
                            AromeExtLogger.warn(TAG + tag, message, tr);
                        }

                        @Override
                        public void e(String tag, String message, Throwable tr) {
                            AromeExtLogger.error(TAG + tag, message, tr);
                        }
                    })
                    .build();
            client = new AhaIpcClient(AromeInit.getApplicationContext(), config);
        }

        if (mAhaIpcListener == null) {
            // Default listener for sendAhaRequest(String) and sendData(AhaRequest). In onReady the
            // pending status listener runs first, which sends the data, and only then is the
            // callback told that the connection is up.
            mAhaIpcListener = new AhaIpcListener() {
                @Override
                public void onReady() {
                    AromeExtLogger.info(TAG, "onReady");
                    connectState = State.CONNECTED;
                    if (mIpcStatusListener != null) {
                        mIpcStatusListener.onConnected(true);
                    }
                    if (mAhaCallback != null) {
                        mAhaCallback.onConnected();
                    }
                }

                @Override
                public void onDataReceived(String data) {
                    AromeExtLogger.info(TAG, "onDataReceived data " + data);
                    // A null callback is passed, so the reply is handled only by AromeAhaDataUtil.
                    // aromeAhaEvent instead passes the caller's BizCallback.
                    AromeAhaDataUtil.coverToChatResponse(data, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    AromeExtLogger.info(TAG, "errorCode " + errorCode + " errorMessage " + errorMessage);
                    onProcessEnd();
                    if (mAhaCallback != null) {
                        // The numeric code is turned into a string for the error. For example,
                        // errorCode 5 with message "m" becomes Error(false, 1, "5", "m"), and
                        // onDisconnected(5) follows.
                        mAhaCallback.onResponse(new AromeAhaResponse.Error(false,
                                1,
                                errorCode + "", errorMessage));
                    }
                    if (mAhaCallback != null) {
                        mAhaCallback.onDisconnected(errorCode);
                    }
                }

                @Override
                public void onDisconnected(int reason) {
                    AromeExtLogger.info(TAG, "onDisconnected " + reason);
                    // The process-end notice is sent before the state changes and before listeners
                    // are told. A false value makes the pending send in sendDataInner do nothing.
                    onProcessEnd();
                    connectState = State.DISCONNECTED;
                    if (mIpcStatusListener != null) {
                        mIpcStatusListener.onConnected(false);
                    }
                    if (mAhaCallback != null) {
                        mAhaCallback.onDisconnected(reason);
                    }
                }
            };
        }
    }


    /**
     * Double-checked locking on a volatile field ensures the private constructor runs only once,
     * even when the first calls come from several threads.
     */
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
        this.mAhaCallback = ahaCallback;
    }

    public AhaCallback getAhaCallback() {
        return mAhaCallback;
    }

    /**
     * Stores the status listener first, then checks login state asynchronously. A logged-in user
     * leads to client.connect; a user who is not logged in gets a login request, and on success
     * connect runs again.
     */
    private void connect(final ipcStatusListener ipcStatusListener, final AhaIpcListener ahaIpcListener) {
        mIpcStatusListener = ipcStatusListener;
        AromeExtLogger.info(TAG, "connect ipcStatusListener " + ipcStatusListener + " ahaIpcListener " + ahaIpcListener);
        isLogin(new AromeServiceTask.Callback<AromeGetUserInfoResponse>() {
            @Override
            public void onCallback(AromeGetUserInfoResponse aromeGetUserInfoResponse) {
                // These defaults mean that an unsuccessful response, an unparsable message or an
                // exception all lead down the login branch with an empty user key.
                boolean loginState = false;
                mUserKey = "";
                try {
                    if (aromeGetUserInfoResponse.success) {
                        JSONObject jsonObject = H5Utils.parseObject(aromeGetUserInfoResponse.message);
                        if (jsonObject != null) {
                            // The result field is a JSON string nested inside the message, so it
                            // is parsed a second time to reach isLogin and userKey.
                            JSONObject data = H5Utils.parseObject(jsonObject.getString("result"));
                            if (data != null) {
                                loginState = H5Utils.getBoolean(data, "isLogin", false);
                                mUserKey = H5Utils.getString(data, "userKey");
                            }
                        }
                    }
                } catch (Exception e) {
                    AromeExtLogger.error(TAG, "connect before isLogin error ", e);
                } finally {
                    // The finally block ensures that the process-end notice and the choice between
                    // connect and login happen even if parsing threw.
                    onProcessEnd();
                    AromeExtLogger.info(TAG, "connect before isLogin " + loginState + " userKey " + mUserKey);
                    if (loginState) {
                        connectState = State.CONNECTING;
                        try {
                            // The given listener receives onReady from the client, and that
                            // callback is what calls mIpcStatusListener and sends the data. Only
                            // exceptions thrown synchronously here are caught.
                            client.connect(ahaIpcListener);
                        } catch (Exception e) {
                            AromeExtLogger.error(TAG, "connect error ", e);
                        }
                    } else {
                        // Login succeeds only when success is true and code equals 0. Any other
                        // result reports ERROR_LOGOUT through the AhaCallback, and no connection
                        // is attempted.
                        AromeLoginRequest loginRequest = new AromeLoginRequest();
                        AromeServiceInvoker.invoke(loginRequest, new AromeServiceTask.Callback<AromeResponse>() {
                            @Override
                            public void onCallback(AromeResponse aromeResponse) {
                                AromeExtLogger.info(TAG, "AromeLoginRequest " + aromeResponse);
                                if (aromeResponse.success && aromeResponse.code == 0) {
                                    // Reads the mIpcStatusListener field rather than the captured
                                    // parameter, so if a newer send replaced it in the meantime,
                                    // the newer one is used. Login state is checked again on this
                                    // pass.
                                    connect(mIpcStatusListener, ahaIpcListener);
                                } else {
                                    if (mAhaCallback != null) {
                                        mAhaCallback.onResponse(new AromeAhaResponse.Error(
                                                false,
                                                1,
                                                ERROR_LOGOUT, "User is logout."));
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
     * Sends the process-end notice before closing the IPC client, then marks the state as
     * disconnected.
     */
    public void disconnect() {
        onProcessEnd();
        client.disconnect();
        connectState = State.DISCONNECTED;
    }

    /**
     * Uses the default listener built in the constructor.
     */
    public void sendAhaRequest(String requestData) {
        sendAhaRequest(requestData, mAhaIpcListener);
    }

    /**
     * Checks the raw JSON request before sending. A null or empty string returns silently, with
     * only a start and an end notice sent. Invalid input reports INVALID_PARAMETER through the
     * AhaCallback.
     */
    public void sendAhaRequest(final String requestData, final AhaIpcListener ahaIpcListener) {
        onProcessStart();
        if (requestData == null || TextUtils.isEmpty(requestData)) {
            onProcessEnd();
            return;
        }
        final JSONObject jsonObject = H5Utils.parseObject(requestData);
        // 检查入参是否有问题
        if (jsonObject == null) {
            AromeExtLogger.error(TAG, "sendAhaRequest params missing");
            if (mAhaCallback != null) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(
                        false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }


        // Example: {"url":"/q","meta":{},"header":{"Authorization":"t"}} passes these checks.
        // Leaving out header, or giving an empty Authorization, fails with INVALID_PARAMETER.
        String path = H5Utils.getString(jsonObject, "url");
        JSONObject meta = jsonObject.getJSONObject("meta");
        JSONObject header = jsonObject.getJSONObject("header");
        if (TextUtils.isEmpty(path)
                || meta == null
                || header == null
                || TextUtils.isEmpty(H5Utils.getString(header, "Authorization"))) {
            AromeExtLogger.error(TAG, "sendAhaRequest params missing");
            if (mAhaCallback != null) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(
                        false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }
        AromeAhaDataUtil.appendRequestData(jsonObject);
        // The builder captures the copy, and the user key is added only later, when build runs
        // after the login check.
        final JSONObject finalReqData = (JSONObject) jsonObject.clone();
        sendDataInner(new AhaDataBuilder() {
            @Override
            public String build() {
                return appendUserKey(finalReqData);
            }
        }, ahaIpcListener);
    }

    /**
     * Its only caller, sendAhaRequest, has already checked that header is not null. The key
     * written is whatever mUserKey holds when build runs.
     */
    private String appendUserKey(JSONObject jsonObject) {
        JSONObject header = jsonObject.getJSONObject("header");
        header.put("x-oagw-userid", mUserKey);
        return jsonObject.toString();
    }

    public void sendData(AhaRequest request) {
        sendData(request, mAhaIpcListener);
    }

    /**
     * Requires url, authorization and sessionId, and otherwise reports INVALID_PARAMETER. It
     * generates reqNo when none is given, and fills the location list when it is missing.
     */
    public void sendData(final AhaRequest request, final AhaIpcListener ahaIpcListener) {
        onProcessStart();
        if (request == null) {
            onProcessEnd();
            return;
        }
        if (TextUtils.isEmpty(request.url)
                || TextUtils.isEmpty(request.authorization)
                || TextUtils.isEmpty(request.sessionId)) {
            AromeExtLogger.error(TAG, "sendData request params missing");
            if (mAhaCallback != null) {
                mAhaCallback.onResponse(new AromeAhaResponse.Error(
                        false, 1, "INVALID_PARAMETER", "INVALID_PARAMETER"));
            }
            onProcessEnd();
            return;
        }
        if (TextUtils.isEmpty(request.reqNo)) {
            request.reqNo = AromeExtSdkImpl.generateReqNo();
        }
        // The current location is used only when the caller gave no locations and the message
        // receiver exists and returns a non-null location. Otherwise locationList is left as it
        // was.
        if (request.locationList == null || request.locationList.isEmpty()) {
            JSONObject currentLocation = AromeExtSdkImpl.getMessageRecevier() == null ? null : AromeExtSdkImpl.getMessageRecevier().getCurrentLocation();
            if (currentLocation != null) {
                request.locationList = new ArrayList<>();
                request.locationList.add(currentLocation);
            }
        }
        // Recorded in the static field so that later query events from aromeAhaEvent can reuse
        // this session.
        sSessionId = request.sessionId;
        sendDataInner(new AhaDataBuilder() {
            @Override
            public String build() {
                return request.toJson(mUserKey);
            }
        }, ahaIpcListener);
    }

    /**
     * 判断是否登录
     *
     * @param callback
     */
    private void isLogin(final AromeServiceTask.Callback<AromeGetUserInfoResponse> callback) {
        // The answer arrives asynchronously through callback; connect reads isLogin and userKey
        // from its message.
        AromeGetUserInfoRequest request = new AromeGetUserInfoRequest();
        AromeServiceInvoker.invoke(request, callback);
    }

    /**
     * Nothing is sent here directly. The payload is built and sent only when the status listener
     * hears true, and a disconnect (false) drops it. The catch covers only exceptions thrown
     * synchronously by connect.
     */
    public void sendDataInner(final AhaDataBuilder dataBuilder, final AhaIpcListener ahaIpcListener) {
        AromeExtLogger.info(TAG, "sendDataInner userKey " + mUserKey);
        try {
            connect(new ipcStatusListener() {
                @Override
                public void onConnected(boolean isConnected) {
                    AromeExtLogger.info(TAG, "onConnected " + isConnected);
                    if (isConnected) {
                        String data = dataBuilder.build();
                        // the payload carries the authorization header, so it is not logged
                        AromeExtLogger.info(TAG, "sendData");
                        client.sendData(data);
                    }
                }
            }, ahaIpcListener);
        } catch (Exception e) {
            AromeExtLogger.error(TAG, "sendData error ", e);
        }
    }

    /**
     * 发送AHA事件
     *
     * @param eventType
     * @param eventData
     * @param callback
     * @hide
     */
    public void aromeAhaEvent(String eventType, String eventData, final BizCallback callback) {
        // Only the query type is handled; any other type returns without calling the callback. A
        // null eventType throws NullPointerException from the string switch.
        switch (eventType) {
            case EVENT_QUERY:
                final JSONObject jsonData = H5Utils.parseObject(eventData);
                if (jsonData == null) {
                    if (callback != null) {
                        callback.onReceivedMessage(1, "invalid eventData!");
                    }
                    return;
                }
                // Without an AhaCallback or its request params, which supply the url and
                // authorization for the query, the event is refused.
                JSONObject aromeOut = getAhaCallback() == null ? null : getAhaCallback().getRequestParams();
                if (aromeOut == null) {
                    if (callback != null) {
                        callback.onReceivedMessage(1, "invalid eventData!");
                    }
                    return;
                }
                // Merges two sources: url and authorization come from the callback's request
                // params, while query, locationList and extInfo come from the event data.
                final AhaRequest ahaEntity = new AhaRequest();
                ahaEntity.authorization = H5Utils.getString(aromeOut, "authorization");
                ahaEntity.query = H5Utils.getString(jsonData, "query");
                ahaEntity.url = H5Utils.getString(aromeOut, "url");
                // If no session has been recorded yet, this is null, and sendData rejects the
                // request with INVALID_PARAMETER.
                ahaEntity.sessionId = sSessionId;
                String locationList = H5Utils.getString(jsonData, "locationList");
                if (!TextUtils.isEmpty(locationList)) {
                    // locationList arrives as a JSON array string; for example, "[{\"lat\":1}]"
                    // becomes a list holding one JSONObject.
                    ahaEntity.locationList = JSON.parseArray(locationList, JSONObject.class);
                }
                ahaEntity.reqNo = AromeExtSdkImpl.generateReqNo();
                // extInfo is changed in place, and because jsonData becomes params, the added
                // reqNo and sessionId travel with the request.
                JSONObject extInfo = jsonData.getJSONObject("extInfo");
                if (extInfo != null) {
                    extInfo.put("reqNo", ahaEntity.reqNo);
                    extInfo.put("sessionId", ahaEntity.sessionId);
                }
                ahaEntity.params = jsonData;
                // Behaves like the default listener, except that received data is passed to the
                // caller's BizCallback so the event's reply reaches it.
                sendData(ahaEntity, new AhaIpcListener() {
                    @Override
                    public void onReady() {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onReady");
                        connectState = State.CONNECTED;
                        if (mIpcStatusListener != null) {
                            mIpcStatusListener.onConnected(true);
                        }
                        if (mAhaCallback != null) {
                            mAhaCallback.onConnected();
                        }
                    }

                    @Override
                    public void onDataReceived(String data) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onDataReceived data " + data);
                        AromeAhaDataUtil.coverToChatResponse(data, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent errorCode " + errorCode + " errorMessage " + errorMessage);
                        onProcessEnd();
                        if (mAhaCallback != null) {
                            mAhaCallback.onResponse(new AromeAhaResponse.Error(false,
                                    1,
                                    errorCode + "", errorMessage));
                        }
                        if (mAhaCallback != null) {
                            mAhaCallback.onDisconnected(errorCode);
                        }
                    }

                    @Override
                    public void onDisconnected(int reason) {
                        AromeExtLogger.info(TAG, "aromeAhaEvent onDisconnected " + reason);
                        onProcessEnd();
                        connectState = State.DISCONNECTED;
                        if (mIpcStatusListener != null) {
                            mIpcStatusListener.onConnected(false);
                        }
                        if (mAhaCallback != null) {
                            mAhaCallback.onDisconnected(reason);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Paired with onProcessEnd: each sends one native event telling the host process manager
     * whether work is starting or ending.
     */
    public void onProcessStart() {
        notifyPrecessManager(true);
    }

    public void onProcessEnd() {
        notifyPrecessManager(false);
    }

    /**
     * Sends the native event ampeProcessManageAction with eventData {"action":"start"} or
     * {"action":"end"}. The response is ignored.
     */
    private void notifyPrecessManager(boolean isStart) {
        AromeSendNativeEventRequest req = new AromeSendNativeEventRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", isStart ? "start" : "end");
        //请求参数
        req.eventData = jsonObject.toJSONString();
        req.eventName = "ampeProcessManageAction";
        AromeServiceInvoker.invoke(req, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse aromeResponse) {
            }
        });
    }

    /**
     * Writes the static field through an instance reference, so the value is shared by every
     * caller of this singleton.
     */
    public void setsSessionId(String sessionId) {
        this.sSessionId = sessionId;
    }
}
