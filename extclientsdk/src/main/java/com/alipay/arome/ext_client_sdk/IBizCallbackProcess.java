/*
 * Handlers for push messages, one per bizType. The package push passes a trimmed widget
 * description to the registered receiver. The content push sends refresh requests to native code
 * or to the JS of live cards, filtered by user. The login push asks native code to refresh account
 * status. The two widget handlers drop any message that H5Utils.parseObject returns null for.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.antfin.cube.antcrystal.api.CubeCard;

interface IBizCallbackProcess {
    void process(String message);

    class WidgetPackageBizCallbackProcess implements IBizCallbackProcess {
        private MessageRecevier mMessageRecevier;

        WidgetPackageBizCallbackProcess(MessageRecevier recevier) {
            mMessageRecevier = recevier;
        }

        @Override
        public void process(String message) {
            // Holds only widgetId, widgetName and widgetVersion, copied from the nested widgetInfo
            // string, so other fields of the push are not passed on.
            JSONObject widgetInfo = new JSONObject();
            JSONObject jsonObject = H5Utils.parseObject(message);
            if (jsonObject == null) {
                return;
            }
            JSONObject widgetInfoJson = JSONObject.parseObject(jsonObject.getString("widgetInfo"));
            if (widgetInfoJson != null) {
                long widgetId = widgetInfoJson.getLongValue("widgetId");
                // A missing or zero widgetId ends processing without notifying the receiver.
                if (widgetId == 0) {
                    return;
                }
                widgetInfo.put("widgetId", widgetId);
                widgetInfo.put("widgetName", widgetInfoJson.getString("widgetName"));
                widgetInfo.put("widgetVersion", widgetInfoJson.getLongValue("widgetVersion"));
                AromeExtLogger.info("AromeExt_Client", "WIDGET-PACKAGE-PUSH message: " + widgetInfo.toJSONString());
            }
            // Also reached when widgetInfo is absent or unparsable, and then the receiver gets an
            // empty JSON object.
            if (mMessageRecevier != null) {
                mMessageRecevier.onReceivedMessage(MessageRecevier.WIDGET_INFO, widgetInfo.toJSONString());
            }
        }
    }

    class WidgetContentPushBizCallBackProcess implements IBizCallbackProcess {
        @Override
        public void process(String message) {
            AromeExtLogger.info("AromeExt_Client", "bizType WIDGET-CONTENT-PUSH message: " + message);
            JSONObject jsonObject = H5Utils.parseObject(message);
            if (jsonObject == null) {
                return;
            }

            // A non-empty userKey inside bizContent limits the push to the user whose key is in
            // the outer message; an empty or missing one applies to all users.
            JSONObject bizContent = H5Utils.parseObject(jsonObject.getString("bizContent"));
            String userKey = H5Utils.getString(bizContent, "userKey", "");
            String currentUser = H5Utils.getString(jsonObject, "userKey", "");
            if (!TextUtils.isEmpty(userKey)) {
                if (TextUtils.equals(userKey, currentUser)) {
                    //当前用户需要刷新
                } else {
                    //当前用户不需要刷新
                    return;
                }
            }

            // With a widget list each entry is handled on its own; without one the push is
            // broadcast to native code and to every card below.
            JSONArray widgetInfoList = jsonObject.getJSONArray("widgetInfoList");
            if (widgetInfoList != null && widgetInfoList.size() != 0) {
                for (int i = 0, size = widgetInfoList.size(); i < size; i++) {
                    JSONObject widgetInfo = widgetInfoList.getJSONObject(i);
                    // Entries that are null or carry widgetId 0 are skipped.
                    if (widgetInfo == null || widgetInfo.getLongValue("widgetId") == 0) {
                        continue;
                    }
                    long widgetId = widgetInfo.getLongValue("widgetId");
                    // NATIVE widgets are told to sync through native code; other types are looked
                    // up among live cards, and ids without a card are ignored.
                    if ("NATIVE".equals(widgetInfo.getString("widgetType"))) {
                        JSONObject params = new JSONObject();
                        params.put("widgetId", widgetId);
                        AromeExtSdkImpl.notifyNative("sync", params, true);
                        AromeExtLogger.info("AromeExt_Client", "WIDGET-CONTENT-PUSH notifyNative widgetId:" + widgetId);
                    } else {
                        CubeCard cubeCard = AromeExtSdkImpl.INSTANCE_MAP.get(widgetId);
                        if (cubeCard != null) {
                            // Each card gets the whole outer message, not just its own entry.
                            cubeCard.callJsFunction("onWidgetContentInfo", new Object[]{jsonObject});
                            AromeExtLogger.info("AromeExt_Client", "WIDGET-CONTENT-PUSH widgetId: " + widgetId + "fireEvent message: " + message);
                        }
                    }
                }
                // Stops here so a targeted push does not also trigger the broadcast.
                return;
            }
            AromeExtSdkImpl.notifyNative("sync", null, true);
            AromeExtLogger.info("AromeExt_Client", "WIDGET-CONTENT-PUSH notifyNative");
            for (CubeCard cubeCard : AromeExtSdkImpl.INSTANCE_MAP.values()) {
                if (cubeCard != null) {
                    cubeCard.callJsFunction("onWidgetContentInfo", new Object[]{jsonObject});
                    AromeExtLogger.info("AromeExt_Client", "WIDGET-CONTENT-PUSH all widgets fireEvent message: " + message);
                }
            }
        }
    }

    class LoginStatusChangeBizCallbackProcess implements IBizCallbackProcess {
        @Override
        public void process(String message) {
            // The message content is only logged; native code is asked to update account status
            // with no parameters.
            AromeExtLogger.debug("AromeExt_Client", "on loginStatus change:" + message);
            AromeExtSdkImpl.notifyNative("updateAccountStatus", null);
        }
    }
}
