/*
 * Exposes native operations to script running in a Cube page. Each @JsMethod takes string or
 * primitive arguments from script and checks them. It then does one of three things: hands the
 * text to the host's MessageRecevier from AromeExtSdkImpl, sends a request through
 * AromeServiceInvoker, or reads local state. Finally it replies through CubeJSCallback, mostly
 * with a JSONObject carrying a "success" flag. Service-backed methods reply later from the service
 * callback, while receiver-backed ones reply before returning. Every invoke is guarded against a
 * null callback, and a few early returns send no reply at all.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.aromecli.requst.AromeGetUserInfoRequest;
import com.alipay.arome.aromecli.requst.AromeLaunchMultipleFormatsRequest;
import com.alipay.arome.aromecli.requst.AromeParkingAssistantCardSpmRequest;
import com.alipay.arome.aromecli.response.AromeGetUserInfoResponse;
import com.alipay.arome.aromecli.response.AromeResponse;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.alipay.arome.ext_client_sdk.request.AromeExtJsapiRequest;
import com.antfin.cube.antcrystal.api.CubeJSCallback;
import com.antfin.cube.antcrystal.api.CubeModule;
import com.antfin.cube.platform.api.JsMethod;

/**
 * js bridge
 */
public class AromeBridgeModule extends CubeModule {

    private final static String TAG = "AromeExt_Client:AromeBridgeModule";

    public final static String[] AROME_JSAPI_LIST = {
        "aromeRpc",
        "aromeLaunchApp",
        "aromeGetSystemInfo",
        "aromeGetCurrentLocation",
        "aromeNavigation",
        "aromeDestroyWidget",
        "aromeNotifyHardware",
        "aromeReportSpm",
        "aromeSetSpec",
        "aromeGetUserInfo",
        "aromeReportCardSpm"
    };

    /**
     * Sends an RPC described by {"operationType","requestData"} through AromeExtApi.sendRpc and
     * replies only when the BizCallback fires. Empty input replies at once with success false, but
     * text that parses to null returns with no reply.
     */
    @JsMethod
    public void aromeRpc(String param, final CubeJSCallback callback) {
        // Final so the anonymous callback can fill and send it later; it stays empty until then.
        final JSONObject ret = new JSONObject();
        if (TextUtils.isEmpty(param)) {
            ret.put("success", false);
            ret.put("result", "rpc params is empty");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        JSONObject paramJson = JSONObject.parseObject(param);
        if (paramJson == null) {
            return;
        }
        String operationType = paramJson.getString("operationType");
        String requestData = paramJson.getString("requestData");

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeRpc: operationType:" + operationType + " requestData: " + requestData);
        AromeExtApi.sendRpc(operationType, requestData, new BizCallback() {
            @Override
            public void onReceivedMessage(int code, String result) {
                // Only CODE_SUCCESS counts as success, giving {"success":true,"result":<text>};
                // any other code gives success false with the same result text.
                ret.put("success", (code == BizCallback.CODE_SUCCESS));
                ret.put("result", result);
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeRpc: CubeJSCallback:" + ret.toJSONString());
                if (callback != null) {
                    callback.invoke(ret);
                }
            }
        });
    }

    /**
     * 通知客户端启动应用
     */
    @JsMethod
    public void aromeLaunchApp(String params, final CubeJSCallback callback) {
        final JSONObject ret = new JSONObject();
        // Params go to the receiver unparsed as a LAUNCH_APP message, so success true only means
        // the message was handed over, not that anything launched.
        if (TextUtils.isEmpty(params)||AromeExtSdkImpl.getMessageRecevier() == null){
            ret.put("success", false);
        } else {
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeLaunchApp: params:" + params);
            AromeExtSdkImpl.getMessageRecevier().onReceivedMessage(MessageRecevier.LAUNCH_APP, params);
            ret.put("success", true);
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeLaunchApp: CubeJSCallback:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 客户端获取手机系统信息
     */
    @JsMethod
    public void aromeGetSystemInfo(final CubeJSCallback callback) {
        // The environment object is sent as is, with no "success" key added.
        JSONObject ret = AromeEnvironments.getInstance().getAromeEnvironments();
        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeGetSystemInfo:" + ret.toJSONString());

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 当前位置
     */
    @JsMethod
    public void aromeGetCurrentLocation(final CubeJSCallback callback) {
        // With no receiver registered the reply is an empty object {}; otherwise it is whatever
        // object the receiver returns.
        JSONObject ret = new JSONObject();
        if (AromeExtSdkImpl.getMessageRecevier() != null) {
            ret = AromeExtSdkImpl.getMessageRecevier().getCurrentLocation();
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeGetCurrentLocation:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 通知导航
     */
    @JsMethod
    public void aromeNavigation(String params, final CubeJSCallback callback) {
        final JSONObject ret = new JSONObject();
        // Same pattern as aromeLaunchApp, using the NAVIGATION message type.
        if ((TextUtils.isEmpty(params)) || AromeExtSdkImpl.getMessageRecevier() == null) {
            ret.put("success", false);
        } else {
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeNavigation: location:" + params);
            AromeExtSdkImpl.getMessageRecevier().onReceivedMessage(MessageRecevier.NAVIGATION, params);
            ret.put("success", true);
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeNavigation: CubeJSCallback:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }

    }

    /**
     * 关闭当前卡片
     * @param params 包含 widgetId 的 json
     */
    @JsMethod
    public void aromeDestroyWidget(String params, final CubeJSCallback callback) {
        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeDestroyWidget: param:" + params);
        // If parsing gives null nothing is destroyed, yet the reply below is still sent.
        JSONObject paramJson = H5Utils.parseObject(params);
        if (paramJson != null) {
            // getLongValue yields 0 when "widgetId" is absent, so a JSON object without it
            // destroys widget 0.
            long widgetId = paramJson.getLongValue("widgetId");
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeDestroyWidget: widgetId" + widgetId);
            AromeExtSdkImpl.destroyWidget(widgetId);
        }
        if (callback != null) {
            // The reply is a fixed string rather than a JSONObject, whether or not a widget was
            // destroyed.
            callback.invoke("AromeBridgeModule aromeDestroyWidget: CubeJSCallback true");
        }
    }

    /**
     * 硬件信息通知
     * @param params {"code":..., "params":...}，code 为 0 时按硬件消息转发
     */
    @JsMethod
    public void aromeNotifyHardware(String params, final CubeJSCallback callback) {
        final JSONObject ret = new JSONObject();
        if ((TextUtils.isEmpty(params)) || AromeExtSdkImpl.getMessageRecevier() == null) {
            ret.put("success", false);
        } else {
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeNotifyHardware: param:" + params);
            // If this parses to null, ret gets no "success" key and script receives {}.
            JSONObject paramJson = JSONObject.parseObject(params);
            if (paramJson != null) {
                String paramsStr = paramJson.getString("params");
                // getIntValue yields 0 when "code" is missing, so a missing code is treated the
                // same as code 0.
                int code = paramJson.getIntValue("code");
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeNotifyHardware: code:" + code);
                // Code 0 is sent as EXTEND_INFO and any other code is used directly as the message
                // type. For example, {"code":0,"params":"x"} gives (EXTEND_INFO,"x"), and
                // {"code":5,"params":"x"} gives (5,"x").
                AromeExtSdkImpl.getMessageRecevier().onReceivedMessage(code==0?MessageRecevier.EXTEND_INFO:code, paramsStr);
                ret.put("success", true);
            }
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeNotifyHardware: CubeJSCallback:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 客户端spm上报
     */
    @JsMethod
    public void aromeReportSpm(String seedId, String seedType, String extInfo, final CubeJSCallback callback) {
        // Same report with an empty behaviour string.
        aromeReportSpmWithBehaviour(seedId, seedType, extInfo, "", callback);
    }

    @JsMethod
    public void aromeReportSpmWithBehaviour(String seedId, String seedType, String extInfo, String behaviour, final CubeJSCallback callback) {
        // Either id empty returns without any reply to script.
        if (TextUtils.isEmpty(seedId) || TextUtils.isEmpty(seedType)) {
            return;
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromereportSpm: seedId: " + seedId + " seedType: " + seedType + " extInfo: " + extInfo + " behaviour: " + behaviour);
        AromeExtSdkImpl.reportSpm(seedId, seedType, extInfo, behaviour);
        JSONObject ret = new JSONObject();
        // Success is set without checking any outcome from reportSpm.
        ret.put("success", true);
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 客户端卡片内spm上报
     */
    @JsMethod
    public void aromeReportCardSpm(String spmName, String spmInfo, boolean isExposure, final CubeJSCallback callback) {
        // The arguments go into the request unchecked; the reply is built later from the
        // response's success, code and message.
        AromeParkingAssistantCardSpmRequest request = new AromeParkingAssistantCardSpmRequest();
        request.mSpmName = spmName;
        request.mSpmExtInfo = spmInfo;
        request.mIsExposure = isExposure;

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeReportCardSpm: spmName: " + spmName + " spmInfo: " + spmInfo + " isExposure: " + isExposure);
        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse response) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("success", response.success);
                resultJson.put("code", response.code);
                resultJson.put("message", response.message);
                if (callback != null) {
                    callback.invoke(resultJson);
                }
            }
        });
    }

    /**
     * 虚拟人对话
     */
    @JsMethod
    public void aromeChatEvent(String params, final CubeJSCallback callback) {
        // Sends exactly one reply: from the chat callback when an eventType is present, otherwise
        // the success-false reply sent below.
        final JSONObject ret = new JSONObject();
        if ((TextUtils.isEmpty(params)) || AromeExtSdkImpl.getMessageRecevier() == null) {
            ret.put("success", false);
        } else {
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeChatEvent: params:" + params);

            JSONObject jsonObject = JSONObject.parseObject(params);
            // Both a null parse and a missing or empty "eventType" give success false.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.getString("eventType"))) {
                ret.put("success", false);
            } else {
                AromeChatImpl.aromeChatEvent(jsonObject.getString("eventType"), jsonObject.getString("eventData"), new BizCallback() {
                    @Override
                    public void onReceivedMessage(int code, String result) {
                        ret.put("success", (code == BizCallback.CODE_SUCCESS));
                        ret.put("result", result);
                        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeChatEvent: CubeJSCallback:" + ret.toJSONString());
                        if (callback != null) {
                            callback.invoke(ret);
                        }
                    }
                });
                // Without this return the shared reply below would also fire with an empty ret,
                // before the async one arrives.
                return;
            }
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeChatEvent: CubeJSCallback:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * js通信
     */
    @JsMethod
    public void call(String name, String params, final CubeJSCallback callback) {
        // Needs a non-empty name and a registered receiver; otherwise replies success false at
        // once and sends no request. Params may be empty and are passed on as is.
        if (TextUtils.isEmpty(name) || AromeExtSdkImpl.getMessageRecevier() == null) {
            JSONObject ret = new JSONObject();
            ret.put("success", false);
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule call: CubeJSCallback:" + ret.toJSONString());
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule call: name:" + name + " params:" + params);
        AromeExtJsapiRequest request = new AromeExtJsapiRequest();
        request.name = name;
        request.params = params;
        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse response) {
                // The service's message is expected to be a JSON object. It is parsed and handed
                // to script as the whole reply; an empty message gives {"success":false}.
                JSONObject ret = JSONObject.parseObject(response.message);
                if (ret == null) {
                    ret = new JSONObject();
                    ret.put("success", false);
                }
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule call: CubeJSCallback:" + ret.toJSONString());
                if (callback != null) {
                    callback.invoke(ret);
                }
            }
        });
    }

    /**
     * 弹起toast
     */
    @JsMethod
    public void showToast(String message, CubeJSCallback cubeJSCallback) {
        JSONObject ret = new JSONObject();
        // Success mirrors whether the message is non-empty, so an empty message shows no toast and
        // reports false.
        ret.put("success", !TextUtils.isEmpty(message));
        if (!TextUtils.isEmpty(message)) {
            // Shown with the application context held by AromeEnvironments.
            ToastUtil.show(AromeEnvironments.getInstance().application, message, Toast.LENGTH_SHORT);
        }
        if (cubeJSCallback != null) {
            cubeJSCallback.invoke(ret);
        }
    }

    @JsMethod
    public void aromeSetSpec(String params, final CubeJSCallback callback) {
        JSONObject ret = new JSONObject();
        // Without a receiver the spec is left unchanged and success is false.
        if (AromeExtSdkImpl.getMessageRecevier() == null) {
            AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeSetSpec: getMessageRecevier is null");
            ret.put("success", false);
        } else {
            if (TextUtils.isEmpty(params)) {
                // Empty params store an empty spec string, which still counts as success.
                AromeSpecManager.getInstance().setSpecJson("");
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeSetSpec: params is null");
            } else {
                AromeSpecManager.getInstance().setSpecJson(params);
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeChatEvent: params:" + params);
            }
            ret.put("success", true);
        }

        AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeSetSpec: CubeJSCallback:" + ret.toJSONString());
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    @JsMethod
    public void aromeGetUserInfo(final CubeJSCallback callback) {
        // The request carries no fields; the reply to script comes only from the service callback.
        AromeGetUserInfoRequest request = new AromeGetUserInfoRequest();
        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeGetUserInfoResponse>() {
            @Override
            public void onCallback(AromeGetUserInfoResponse response) {
                // Only userId is passed on to script. If the message is empty or has no "result"
                // object, userId stays an empty string.
                JSONObject ret = JSONObject.parseObject(response.message);
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeGetUserInfo: CubeJSCallback:" + ret);
                String userId = "";
                JSONObject resultObj = ret == null ? null : ret.getJSONObject("result");
                if (resultObj != null) {
                    // If "result" exists but has no "userId", getString returns null and userId is
                    // sent as null rather than "".
                    userId = resultObj.getString("userId");
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", userId);
                AromeExtLogger.info("AromeExt_Client", "AromeBridgeModule aromeGetUserInfo: CubeJSCallback:" + jsonObject);
                if (callback != null) {
                    callback.invoke(jsonObject);
                }
            }
        });
    }

    @JsMethod
    public void aromeProactiveLaunchApp(String params, final CubeJSCallback callback) {
        final JSONObject ret = new JSONObject();
        
        // Empty params reply at once with success false; text that parses to null returns below
        // with no reply.
        if (TextUtils.isEmpty(params)) {
            ret.put("success", false);
            ret.put("result", "aromeProactiveLaunchApp params is empty");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        JSONObject paramJson = JSONObject.parseObject(params);
        if (paramJson == null) {
            return;
        }

        // 解析参数
        String schemeInfo = paramJson.getString("schemeInfo");
        String mUserIdentity = paramJson.getString("mUserIdentity");
        String appId = paramJson.getString("appId");
        String page = paramJson.getString("page");
        String query = paramJson.getString("query");
        
        AromeExtLogger.info("AromeExt_Client", "aromeProactiveLaunchApp parsed params: " +
                "schemeInfo=" + schemeInfo +
                ", appId=" + appId +
                ", page=" + page +
                ", mUserIdentity=" + mUserIdentity +
                ", query=" + query);

        // 校验至少有schemeInfo或appId
        if (TextUtils.isEmpty(schemeInfo) && TextUtils.isEmpty(appId)) {
            // Both keys empty: replies with an error message and sends no request.
            ret.put("success", false);
            ret.put("result", "params error: schemeInfo or appId is required");
            AromeExtLogger.info("AromeExt_Client", "aromeProactiveLaunchApp: schemeInfo和appId都为空");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        // 创建请求对象
        AromeLaunchMultipleFormatsRequest request = new AromeLaunchMultipleFormatsRequest();
        
        // 如果schemeInfo为空，使用appId、page、query；否则使用schemeInfo、mUserIdentity
        if (TextUtils.isEmpty(schemeInfo)) {
            // 使用appId、page、query模式
            request.appId = appId;
            // Reached only with a non-empty appId, because of the check above. For example,
            // {"appId":"x","page":"p"} sets appId "x", page "p" and query null.
            request.page = page;
            request.query = query;
        } else {
            // 使用schemeInfo、mUserIdentity模式
            request.mSchemeInfo = schemeInfo;
            // When schemeInfo is present, appId, page and query are dropped even if given, and
            // mUserIdentity may be null.
            request.mUserIdentity = mUserIdentity;
        }
        
        // 调用服务
        AromeServiceInvoker.invoke(request, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse response) {
                // 记录响应
                AromeExtLogger.info("AromeExt_Client", "aromeProactiveLaunchApp response: " + response.toString());
                
                // 返回结果
                JSONObject resultJson = new JSONObject();
                // The service response fields are copied unchanged, as in aromeReportCardSpm.
                resultJson.put("success", response.success);
                resultJson.put("code", response.code);
                resultJson.put("message", response.message);
                
                AromeExtLogger.info("AromeExt_Client", "aromeProactiveLaunchApp response: " + resultJson.toJSONString());
                
                if (callback != null) {
                    callback.invoke(resultJson);
                }
            }
        });
    }
}
