package com.alipay.arome.ext_client_sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.MainThread;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_api.callback.InitCallback;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.alipay.arome.ext_client_api.callback.WidgetStatusCallback;
import com.alipay.arome.ext_client_api.data.InitBundle;

import java.util.HashMap;

/**
 * AROME 外壳端 API 类
 */
public class AromeExtApi {

    /**
     * AromeExt 初始化接口
     *
     * @param appliaction     Application
     * @param initBundle      初始化参数
     * @param callback        初始化回调
     * @param messageRecevier 消息接收器
     */
    public static void init(Application appliaction, InitBundle initBundle, InitCallback callback, MessageRecevier messageRecevier) {
        // Static entry point. Each method forwards its arguments unchanged to AromeExtSdkImpl, and
        // no checks are done here.
        AromeExtSdkImpl.init(appliaction, initBundle, callback, messageRecevier);
    }

    /**
     * 发送 RPC 请求
     *
     * @param operationType RPC 方法名
     * @param requestData   方法参数
     * @param callback      结果回调
     */
    public static void sendRpc(String operationType, String requestData, BizCallback callback) {
        // operationType names the remote method, and requestData is passed as the raw string.
        AromeExtSdkImpl.sendRpc(operationType, requestData, callback);
    }

    /**
     * 注册业务事件监听器
     *
     * @param bizType  业务类型
     * @param callback 业务事件监听器
     */
    public static void registerBizCallback(String bizType, BizCallback callback) {
        // Listeners are keyed by bizType. Unregistering takes the same bizType and callback
        // instance.
        AromeExtSdkImpl.registerBizCallback(bizType, callback);
    }


    /**
     * 取消注册业务事件监听器
     *
     * @param bizType  业务类型
     * @param callback 业务事件监听器
     */
    public static void unRegisterBizCallback(String bizType, BizCallback callback) {
        AromeExtSdkImpl.unRegisterBizCallback(bizType, callback);
    }

    /**
     * 加载 Widget
     *
     * @param context              上下文
     * @param loadWidgetOptions    参数
     * @param widgetStatusCallback 加载 Widget 的结果回调
     */
    public static void loadWidget(Context context, LoadWidgetOptions loadWidgetOptions, WidgetStatusCallback widgetStatusCallback) {
        AromeExtSdkImpl.loadWidget(context, loadWidgetOptions, widgetStatusCallback);
    }

    /**
     * 彻底销毁 Widget，该方法必须在主线程中调用。
     *
     * @param widgetId Widget 唯一 id
     */
    @MainThread
    public static void destroyWidget(long widgetId) {
        // Must run on the main thread, as the annotation states.
        AromeExtSdkImpl.destroyWidget(widgetId);
    }

    /**
     * 关闭 Widget
     *
     * @param widgetId Widget 唯一 id
     */
    public static void closeWidget(long widgetId) {
        AromeExtSdkImpl.closeWidget(widgetId);
    }

    /**
     * 向 Widget 发送消息
     *
     * @param widgetId    Widget 唯一 id
     * @param eventName   消息名称
     * @param eventParams 消息数据
     */
    public static void notifyWidget(long widgetId, String eventName, JSONObject eventParams) {
        // eventParams is passed as the same object, not a copy made here.
        AromeExtSdkImpl.notifyWidget(widgetId, eventName, eventParams);
    }

    /**
     * 向 Native 环境发送事件
     *
     * @param eventName   事件名称
     * @param eventParams 事件数据
     */
    public static void notifyNative(String eventName, JSONObject eventParams) {
        AromeExtSdkImpl.notifyNative(eventName, eventParams);
    }

    /**
     * 加载字体
     */
    public static void loadFonts(HashMap<String, String> fontInfos) {
        // fontInfos is handed over as given.
        AromeExtSdkImpl.loadFonts(fontInfos);
    }

}
