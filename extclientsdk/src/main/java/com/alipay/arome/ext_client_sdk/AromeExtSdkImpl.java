/*
 * Manages the client side of an SDK that fetches widget templates through a remote service,
 * renders them as Cube cards inside host view groups, and relays messages between the host, the
 * remote side and the cards' scripts. init checks the environment, wires the remote message route
 * and sets up the Cube engine. loadWidget then takes a widget either straight to a refresh of its
 * existing card, or through the template cache, an RPC download and renderCubeCard. Static maps
 * keyed by widget id hold the card, its load options, status callback and render status, and a
 * card-uid map lets engine exception and performance reports find the widget. Most entry points
 * are static synchronized and so share one class lock, while view work is posted to the main
 * looper.
 */
package com.alipay.arome.ext_client_sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceInvoker;
import com.alipay.arome.aromecli.AromeServiceTask;
import com.alipay.arome.aromecli.response.AromeResponse;
import com.alipay.arome.ext_client_api.AromeExtConstants;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.H5Utils;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.alipay.arome.ext_client_api.callback.InitCallback;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.alipay.arome.ext_client_api.callback.WidgetStatusCallback;
import com.alipay.arome.ext_client_api.data.InitBundle;
import com.alipay.arome.ext_client_sdk.request.AromeExtRpcRequest;
import com.alipay.arome.ext_client_sdk.request.AromeReportSpmRequest;
import com.alipay.mobile.antcube.CubeService;
import com.antfin.cube.antcrystal.api.CCardCallback;
import com.antfin.cube.antcrystal.api.CCardEnvData;
import com.antfin.cube.antcrystal.api.CCardLayoutChangeListener;
import com.antfin.cube.antcrystal.api.CCardType;
import com.antfin.cube.antcrystal.api.CExceptionInfo;
import com.antfin.cube.antcrystal.api.CExceptionListener;
import com.antfin.cube.antcrystal.api.CPerformanceListener;
import com.antfin.cube.antcrystal.api.CPerformanceType;
import com.antfin.cube.antcrystal.api.CTemplateInfo;
import com.antfin.cube.antcrystal.api.CubeCard;
import com.antfin.cube.antcrystal.api.CubeCardConfig;
import com.antfin.cube.antcrystal.api.CubeCardResultCode;
import com.antfin.cube.antcrystal.api.CubeEngineConfig;
import com.antfin.cube.antcrystal.api.CubeModuleModel;
import com.antfin.cube.antcrystal.api.CubeView;
import com.antfin.cube.platform.handler.ICKConfigHandler;
import com.antfin.cube.platform.handler.ICKLogHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so every caller in the process shares one set of widgets, callbacks and
 * engine setup.
 */
class AromeExtSdkImpl {
    /**
     * Lists of callbacks per biz type. The map is concurrent but the ArrayList values are not, so
     * code that reads or changes a list synchronizes on the map itself, as getCallbackForKey,
     * addCallbackForKey and removeCallbackForKey do.
     */
    private static final Map<String, List<BizCallback>> CALLBACK_MAP = new ConcurrentHashMap<>();
    /**
     * Cards whose view was attached successfully, keyed by widget id. An entry here is what sends
     * loadWidget down the refresh path, and it is package-visible to other classes.
     */
    static final Map<Long, CubeCard> INSTANCE_MAP = new ConcurrentHashMap<>();
    /**
     * Maps the engine's card uid to the widget id, so the exception and performance listeners,
     * which get only a uid, can find the widget's load options.
     */
    private static final Map<String, Long> CUBE_UID_MAP = new ConcurrentHashMap<>();
    /**
     * Latest status callback per widget; a null callback never replaces a stored one.
     */
    private static final Map<Long, WidgetStatusCallback> WIDGET_STATUS_CALLBACK_MAP = new ConcurrentHashMap<>();
    /**
     * Load options per widget, written through updateLoadWidgetOptionsForKey, which ignores null.
     */
    private static final Map<Long, LoadWidgetOptions> LOAD_WIDGET_OPTIONS_MAP = new ConcurrentHashMap<>();
    /**
     * A widget with no entry has never started rendering, or has been destroyed.
     */
    private static final ConcurrentHashMap<Long, String> INSTANCE_STATUS = new ConcurrentHashMap<>(); //rendering render_failed  render_success
    public static final String STATUS_RENDERING = "rendering";
    public static final String STATUS_RENDER_FAILED = "render_failed";
    public static final String STATUS_RENDER_SUCCESS = "render_success";
    /**
     * Kept across init calls: a null argument to init leaves the previous receiver in place. Read
     * by aromeExtInit and notifyNative.
     */
    private static MessageRecevier sMessageRecevier = null;
    /**
     * Set at the end of initCube even when module registration failed, so later init calls skip
     * engine setup.
     */
    private static boolean sHasCubeInited = false;

    /**
     * Posts work to the main thread; rendering, reattaching and detaching of views go through it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Order matters: the receiver is stored before aromeExtInit, which hands sMessageRecevier to
     * the process factory. The callback hears success only after both setup steps have run. When
     * setEnvironment rejects the bundle, nothing else is set up and the callback gets
     * CODE_FAILURE.
     */
    static void init(Application application,
                     final InitBundle initBundle,
                     final InitCallback callback,
                     MessageRecevier messageRecevier) {
        if (!AromeEnvironments.getInstance().setEnvironment(application, initBundle)) {
            AromeExtLogger.warn("AromeExt_Client",
                    "InitBundle deviceInfo changed");
            if (null != callback) {
                callback.onReceivedResult(InitCallback.CODE_FAILURE, "caller invalid , device info changed!");
            }
            return;
        }
        AromeExtLogger.info("AromeExt_Client",
                "init with context: " + application.getApplicationContext() + ", initBundle: "
                        + initBundle.toString());

        if (messageRecevier != null) {
            sMessageRecevier = messageRecevier;
        }

        // 初始化远程调用
        aromeExtInit();
        // 初始化布局引擎
        initCube(application);

        if (null != callback) {
            callback.onReceivedResult(InitCallback.CODE_SUCCESS, "success");
        }
    }

    /**
     * Builds the engine config with listeners for exceptions, config, logs and performance, starts
     * the engine, then registers the bridge module and custom units. Failures in the registration
     * block are logged and swallowed, and the flag is still set, so the engine is not started a
     * second time.
     */
    private static void initCube(Application application) {
        if (sHasCubeInited) {
            AromeExtLogger.debug("AromeExt_Client", "initCube inited");
            return;
        }
        //step1. 初始化Cube引擎
        AromeExtLogger.error("AromeExt_Client", "initCube begin ---");
        CubeEngineConfig config = new CubeEngineConfig.Builder()
                .setExceptionHandler(new CExceptionListener() {
                    @Override
                    public void onException(CExceptionInfo cExceptionInfo) {
                        // Every exception is reported. The widget info and the per-widget log line
                        // are added only when the card uid maps to a widget whose load options are
                        // still stored, which is the case after a successful render until
                        // destroyWidget.
                        if (cExceptionInfo != null) {
                            JSONObject extInfoJson = new JSONObject();
                            String cardUid = cExceptionInfo.getCardUid();
                            if (CUBE_UID_MAP.containsKey(cardUid)
                                    && getLoadWidgetOptionsForWidgetId(CUBE_UID_MAP.get(cardUid)) != null) {
                                extInfoJson.put("widgetInfo", getLoadWidgetOptionsForWidgetId(CUBE_UID_MAP.get(cardUid))
                                        .getWidgetInfoStr());
                                tracker(CUBE_UID_MAP.get(cardUid), "cube exception: " + cExceptionInfo.toString());
                            }
                            extInfoJson.put("cExceptionType", cExceptionInfo.getErrCode().toString());
                            extInfoJson.put("errorMessage", cExceptionInfo.toString());
                            InsideAppUtils.reportSpm("AROME_EXT_CUBE_EXCEPTION",
                                    "clicked", extInfoJson.toJSONString());
                        }
                    }
                })
                .setConfigHandler(new ICKConfigHandler() {

                    @Override
                    public String getConfig(String configName) {
                        // Only this one key is answered, with a fixed JSON string; any other name
                        // yields null.
                        if ("cube_kit_config_key".equalsIgnoreCase(configName)) {
                            AromeExtLogger.debug("AromeExt_Client", "set cube_kit_config_key cube_log_config");
                            return "{\"recycleInDetach\":\"Y\",\"falconPVMaxCount\":\"50\",\"cube_log_config\":\"15\"}";
                        }
                        return null;
                    }

                    // Gives the same answer as getConfig for the same name.
                    @Override
                    public String getSingleConfig(String configName) {
                        if ("cube_kit_config_key".equalsIgnoreCase(configName)) {
                            AromeExtLogger.debug("AromeExt_Client", "set cube_kit_config_key cube_log_config");
                            return "{\"recycleInDetach\":\"Y\",\"falconPVMaxCount\":\"50\",\"cube_log_config\":\"15\"}";
                        }
                        return null;
                    }
                })
                .setLogHandler(new ICKLogHandler() {
                    @Override
                    public void log(Context context, int level, String tag, String message, Throwable throwable) {
                        // Engine logs are forwarded at debug level whatever their level, and the
                        // throwable is dropped.
                        AromeExtLogger.debug("AromeExt_Client", "cube log:" + tag + " : " + message);
                    }

                    @Override
                    public void jsLog(Context context, String message) {
                        AromeExtLogger.debug("AromeExt_Client", "cube jslog : " + message);
                    }
                })
                .setPerformanceHandler(new CPerformanceListener() {
                    @Override
                    public void commit(CPerformanceType cPerformanceType, String cardUid, Map<String, String> map) {
                        JSONObject extInfoJson = new JSONObject();
                        if (CUBE_UID_MAP.containsKey(cardUid)
                                && getLoadWidgetOptionsForWidgetId(CUBE_UID_MAP.get(cardUid)) != null) {
                            extInfoJson.put("widgetInfo", getLoadWidgetOptionsForWidgetId(CUBE_UID_MAP.get(cardUid))
                                    .toString());
                        }
                        extInfoJson.put("cPerformanceType", cPerformanceType.toString());
                        Set<Map.Entry<String, String>> entries = map.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            extInfoJson.put(entry.getKey(), entry.getValue());
                        }
                        InsideAppUtils.reportSpm("AROME_EXT_CUBE_PERFORMANCE",
                                "clicked", extInfoJson.toJSONString());
                    }
                })
                .setImageLoaderHandler(new AromeImageHandler(application))
                .setResourcePath("crystal")
                .build();
        // The engine must be started before getEngine is used in the block below.
        CubeService.instance().initEngine(config, application);

        try {
            // Cube 注册 module
            Collection<CubeModuleModel> cubeModuleModels = new LinkedList<CubeModuleModel>();
            // Exposes the bridge module to card scripts under the name AromeJSBridge, with the API
            // list declared on AromeBridgeModule.
            cubeModuleModels.add(new CubeModuleModel("AromeJSBridge", AromeBridgeModule.class.getName(),
                    AromeBridgeModule.AROME_JSAPI_LIST));
            CubeService.instance().getEngine().registerModule(cubeModuleModels, null);
            // Cube 开启 无障碍支持
            CubeService.instance().getEngine().updateAccssesibilityEnable(true);
            // apx maps one to one. np and dip scale by 0.96 of the pixels per dip, and sp and sip
            // by the full pixels per dip. If dip2px(application, 1f) returns 3, np and dip become
            // 2.88 and sp and sip become 3.
            CubeService.instance().getEngine().setCustomUnit("apx", 1f);
            CubeService.instance().getEngine().setCustomUnit("np", 0.96f * DensityUtil.dip2px(application, 1f));
            CubeService.instance().getEngine().setCustomUnit("dip", 0.96f * DensityUtil.dip2px(application, 1f));
            CubeService.instance().getEngine().setCustomUnit("sp", DensityUtil.dip2px(application, 1f));
            CubeService.instance().getEngine().setCustomUnit("sip", DensityUtil.dip2px(application, 1f));

        } catch (Throwable e) {
            e.printStackTrace();
            AromeExtLogger.error("AromeExt_Client", "cube init error: " + e);

        }

        AromeExtLogger.error("AromeExt_Client", "initCube end ---");
        sHasCubeInited = true;
    }

    /**
     * With clearCache the whole list is taken out of the map and handed to the caller. Otherwise
     * the live list is returned, which should only be touched under the CALLBACK_MAP lock. Returns
     * null when the type has no list.
     */
    private static List<BizCallback> getCallbackForKey(String biztype, boolean clearCache) {
        List<BizCallback> finalBizCallbacks = null;
        synchronized (CALLBACK_MAP) {
            if (clearCache) {
                finalBizCallbacks = CALLBACK_MAP.remove(biztype);
            } else {
                finalBizCallbacks = CALLBACK_MAP.get(biztype);
            }
        }
        return finalBizCallbacks;
    }

    /**
     * Reads under the same lock that updateWidgetThemeConfig holds while it edits an entry's theme
     * config. Returns null for an unknown id.
     */
    private static LoadWidgetOptions getLoadWidgetOptionsForWidgetId(long widgetId) {
        LoadWidgetOptions loadWidgetOptions;
        synchronized (LOAD_WIDGET_OPTIONS_MAP) {
            loadWidgetOptions = LOAD_WIDGET_OPTIONS_MAP.get(widgetId);
        }
        return loadWidgetOptions;
    }

    /**
     * Returns null when no callback was stored for the id, or after destroyWidget removed it.
     */
    private static WidgetStatusCallback getWidgetStatusCallbackForWidgetId(long widgetId) {
        WidgetStatusCallback widgetStatusCallback = null;
        synchronized (WIDGET_STATUS_CALLBACK_MAP) {
            widgetStatusCallback = WIDGET_STATUS_CALLBACK_MAP.get(widgetId);

        }
        return widgetStatusCallback;
    }

    /**
     * Adds the process uid to the callback's hash code. Both are ints, so the sum is taken in int
     * arithmetic before widening to long; a uid of 10100 and a hash of 42 give 10142. The same
     * callback object yields the same id as long as its hashCode stays the same.
     */
    private static long getCallbackId(BizCallback callback) {
        return android.os.Process.myUid() + callback.hashCode();
    }

    static synchronized void reportSpm(String seedId, String seedType, String extInfo) {
        AromeExtLogger.info("AromeExt_Client", "reportSpm: seedId" + seedId + "seedType" + seedType + " extInfo: "
                + extInfo);
        // Delegates with an empty behaviour.
        reportSpm(seedId, seedType, extInfo, "");
    }

    /**
     * For the caller the request is fire-and-forget: the response is only logged. As a static
     * synchronized method it shares the class lock with the other synchronized methods here.
     */
    static synchronized void reportSpm(String seedId, String seedType, String extInfo, String behaviour) {
        AromeExtLogger.info("AromeExt_Client", "reportSpm: seedId" + seedId + "seedType" + seedType + " extInfo: "
                + extInfo + " behaviour: " + behaviour);
        AromeReportSpmRequest spmRequest = new AromeReportSpmRequest();
        spmRequest.seedId = seedId;
        spmRequest.seedType = seedType;
        spmRequest.extInfo = extInfo;
        spmRequest.behaviour = behaviour;
        AromeServiceInvoker.invoke(spmRequest, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse result) {
                AromeExtLogger.info("AromeExt_Client", "client reportSpm callback: " + result.toString());

            }
        });
    }

    static synchronized void sendRpc(String operationType, String requestData, final BizCallback callback) {
        // bizType is used only for the log line. With operationType getWidgetPackage and a body
        // whose hashCode is 987, it reads getWidgetPackage.987. requestData must be non-null,
        // since its hashCode is taken.
        String bizType = operationType + "." + requestData.hashCode();
        AromeExtLogger.info("AromeExt_Client", "sendRpc: " + operationType + " bizType: " + bizType);
        AromeExtRpcRequest rpcRequest = new AromeExtRpcRequest();
        rpcRequest.operationType = operationType;
        rpcRequest.requestData = requestData;
        AromeServiceInvoker.invoke(rpcRequest, new AromeServiceTask.Callback<AromeResponse>() {
            @Override
            public void onCallback(AromeResponse result) {
                AromeExtLogger.info("AromeExt_Client", "client sendRpc callback: " + result.toString());

                // The result's code and message go straight to the callback; a null callback is
                // allowed.
                if (null != callback) {
                    callback.onReceivedMessage(result.code, result.message);
                }
            }
        });
    }

    /**
     * Expects a JSON envelope: remoteType picks the processor from the factory, and remoteData is
     * passed to it as the payload. A type with no processor is ignored.
     */
    static void handleBizCallback(String msg) {
        JSONObject jsonObject = H5Utils.parseObject(msg);
        String type = H5Utils.getString(jsonObject, "remoteType");
        String data = H5Utils.getString(jsonObject, "remoteData");
        IBizCallbackProcess callbackProcess = BizCallbackProcessFactory.getBizCallbackProcess(type);
        if (null != callbackProcess) {
            callbackProcess.process(data);
        }
    }

    /**
     * Must run after sMessageRecevier is set, since the factory receives its current value. Every
     * message arriving on the aromeExtInit callback is routed through handleBizCallback.
     */
    private static synchronized void aromeExtInit() {
        BizCallbackProcessFactory.init(sMessageRecevier);
        AromeServiceInvoker.registerRemoteCallback("aromeExtInit", new AromeServiceTask.Callback<String>() {
            @Override
            public void onCallback(String result) {
                AromeExtLogger.info("AromeExt_Client", "cardSync handleMessage message:" + result);

                handleBizCallback(result);
            }
        });
    }

    /**
     * Registers a remote listener for the biz type that forwards each message to the callback as
     * CODE_SUCCESS with the raw string. The returned id comes from getCallbackId; the callback is
     * not added to CALLBACK_MAP here.
     */
    static synchronized long registerBizCallback(String biztype, final BizCallback callback) {
        AromeExtLogger.info("AromeExt_Client", "registerBizCallback: " + biztype);

        long callbackId = getCallbackId(callback);
        InsideAppUtils.reportSuccessSpm(null, "registerBizCallback");
        AromeServiceInvoker.registerRemoteCallback(biztype, new AromeServiceTask.Callback<String>() {
            @Override
            public void onCallback(String result) {
                AromeExtLogger.info("AromeExt_Client", "client handleMessage message: " + result);

                if (null != callback) {
                    callback.onReceivedMessage(BizCallback.CODE_SUCCESS, result);
                }
            }
        });
        return callbackId;
    }

    static synchronized void unRegisterBizCallback(String biztype, final BizCallback bizCallback) {
        AromeExtLogger.info("AromeExt_Client", "unRegisterBizCallback: " + bizCallback);
        getCallbackId(bizCallback);
        InsideAppUtils.reportSuccessSpm(null, "unRegisterBizCallback");
        // Asks the invoker to drop the listener for the biz type. Any answer delivered through
        // this callback is forwarded to bizCallback as CODE_SUCCESS.
        AromeServiceInvoker.unregisterRemoteCallback(biztype, new AromeServiceTask.Callback<String>() {

            @Override
            public void onCallback(String result) {
                AromeExtLogger.info("AromeExt_Client", "client handleMessage message: " + result);
                if (null != bizCallback) {
                    bizCallback.onReceivedMessage(BizCallback.CODE_SUCCESS, result);
                }
            }
        });
    }

    /**
     * Matches by identity, so an equal but distinct callback stays. When the last callback goes,
     * the key is dropped, so getCallbackForKey returns null rather than an empty list. When
     * nothing matched, the map is left untouched.
     */
    private static void removeCallbackForKey(String bizType, BizCallback callback) {
        synchronized (CALLBACK_MAP) {
            List<BizCallback> bizCallbacks = CALLBACK_MAP.get(bizType);
            if (null != bizCallbacks) {
                Iterator<BizCallback> iterator = bizCallbacks.iterator();
                boolean hasContains = false;
                while (iterator.hasNext()) {
                    BizCallback bizCallback = iterator.next();
                    if (bizCallback == callback) {
                        AromeExtLogger.info("AromeExt_Client",
                                "remove: " + callback);
                        iterator.remove();
                        hasContains = true;
                    }
                }
                if (!hasContains) {
                    return;
                } else if (bizCallbacks.size() == 0) {
                    CALLBACK_MAP.remove(bizType);
                }
            }
        }
    }

    /**
     * Creates the list on first use, and skips a callback the list already contains by equals, so
     * adding the same callback twice stores it once.
     */
    private static void addCallbackForKey(String biztype, BizCallback callback) {
        synchronized (CALLBACK_MAP) {
            List<BizCallback> bizCallbacks = CALLBACK_MAP.get(biztype);
            if (null == bizCallbacks) {
                bizCallbacks = new ArrayList<>();
                CALLBACK_MAP.put(biztype, bizCallbacks);
            }
            if (!bizCallbacks.contains(callback)) {
                bizCallbacks.add(callback);
            }
        }
    }

    /**
     * A null options value is ignored, keeping whatever was stored before.
     */
    private static void updateLoadWidgetOptionsForKey(long widgetId, LoadWidgetOptions loadWidgetOptions) {
        synchronized (LOAD_WIDGET_OPTIONS_MAP) {
            if (loadWidgetOptions != null) {
                LOAD_WIDGET_OPTIONS_MAP.put(widgetId, loadWidgetOptions);
            }
        }
    }

    /**
     * Has three outcomes: a stored card is refreshed in place, a widget whose status is rendering
     * is rejected, and anything else starts a new load through the template cache.
     */
    static synchronized void loadWidget(final Context context, final LoadWidgetOptions loadWidgetOptions,
                                        final WidgetStatusCallback widgetStatusCallback) {
        // A null options object is reported with the caller-invalid code and no options.
        if (null == loadWidgetOptions) {
            InsideAppUtils.loadWidgetFailed(null, AromeExtConstants.ERROR_CODE_CALLER_INVALID, "caller invalid , please init first",
                    widgetStatusCallback);
            return;
        }
        // The request number is made before startLoadWidget puts getReqNo into the RPC body.
        loadWidgetOptions.makeReqNo();
        // Ids of zero or below are rejected, so every key loadWidget stores is positive.
        if (loadWidgetOptions.widgetId <= 0) {
            InsideAppUtils.loadWidgetFailed(loadWidgetOptions, AromeExtConstants.ERROR_CODE_WIGET_ID_ERROR, "widgetId is empty or error",
                    widgetStatusCallback);
            return;
        }

        final long widgetId = loadWidgetOptions.widgetId;
        tracker(widgetId, "loadWidget with " + loadWidgetOptions.getWidgetInfoStr());

        final CubeCard cubeCard = INSTANCE_MAP.get(widgetId);
        String status = INSTANCE_STATUS.get(widgetId);
        // An existing card skips the template lookup altogether; refreshWidget reattaches its view
        // to the new container and resends the theme and query data.
        if (null != cubeCard) {
            tracker(widgetId, "refreshWidget:has instance only refresh");
            refreshWidget(cubeCard, loadWidgetOptions, widgetStatusCallback);
            return;
        }
        // A second load while one is in flight is rejected rather than queued, and the earlier
        // load keeps its stored callback.
        if (STATUS_RENDERING.equals(status)) {
            tracker(widgetId, "loadWidget return，instance is rendering");
            InsideAppUtils.loadWidgetFailed(loadWidgetOptions, AromeExtConstants.ERROR_CODE_CALLER_INVALID, "load widget is rendering",
                    widgetStatusCallback);
            return;
        }

        if (null != cubeCard
                && STATUS_RENDER_FAILED.equals(status)) {
            destroyWidget(widgetId);
        }
        // Options and callback are stored before the template lookup, so they are in place by the
        // time the card renders and enters INSTANCE_MAP.
        updateLoadWidgetOptionsForKey(widgetId, loadWidgetOptions);
        if (null != widgetStatusCallback) {
            WIDGET_STATUS_CALLBACK_MAP.put(widgetId, widgetStatusCallback);
        }
        // The template from the cache, valid or not, decides in startLoadWidget whether to render
        // now or download first.
        AromeTemplateCache.getInstance().getTemplateFromWidgetId(widgetId, new AromeTemplateCache.Callback() {
            @Override
            public void onCallback(WidgetTemplate t) {
                startLoadWidget(context, t, loadWidgetOptions, widgetStatusCallback);
            }
        });

    }

    /**
     * Tags each log line with the widget id, so the load, refresh and destroy of a single widget
     * can be followed.
     */
    private static void tracker(long widgetId, String msg) {
        AromeExtLogger.info("AromeExt_Client:widgetTracker-" + widgetId, msg);
    }

    /**
     * Marks the widget as rendering before either branch, so a loadWidget arriving in the meantime
     * is rejected. With a valid cached template, the card is rendered on the main thread at once,
     * and a fresh template is still fetched but only saved to the cache. Without one, the
     * download's result is rendered and failures reach the caller.
     */
    private static void startLoadWidget(final Context context, final WidgetTemplate widgetTemplate,
                                        final LoadWidgetOptions loadWidgetOptions,
                                        final WidgetStatusCallback widgetStatusCallback) {
        // The RPC body carries the widget id, a fixed client name, version and run type, and the
        // request number made in loadWidget.
        JSONObject optdataJson = new JSONObject();
        optdataJson.put("widgetId", loadWidgetOptions.widgetId);
        //TODO 获取真实的appVersion
        optdataJson.put("clientName", "SyncApp");
        optdataJson.put("clientVersion", "0.0.1");
        optdataJson.put("runType", "CUBE");
        optdataJson.put("reqNo", loadWidgetOptions.getReqNo());
        AromeExtLogger.info("AromeExt_Client",
                "loadWidget requestDataJson: " + optdataJson.toJSONString());

        // 标识正在渲染中
        INSTANCE_STATUS.put(loadWidgetOptions.widgetId, STATUS_RENDERING);

        if (WidgetTemplate.isValid(widgetTemplate)) {
            tracker(loadWidgetOptions.widgetId, "loadWidget with cache");

            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    renderCubeCard(context, loadWidgetOptions, widgetTemplate, widgetStatusCallback);
                }
            });

            // 重新拉取模板
            downloadTemplateByRPC(context, optdataJson, loadWidgetOptions, null, false);

        } else {
            // 拉取模板再加载
            downloadTemplateByRPC(context, optdataJson, loadWidgetOptions, widgetStatusCallback, true);
        }
    }

    /**
     * isLoad ties failure reporting to rendering: only the load that renders reports errors and
     * marks render_failed. A background refresh fails silently and leaves the status set by the
     * cached render.
     */
    private static void downloadTemplateByRPC(final Context context, final JSONObject optdataJson,
                                              final LoadWidgetOptions loadWidgetOptions,
                                              final WidgetStatusCallback widgetStatusCallback,
                                              final boolean isLoad) {
        tracker(loadWidgetOptions.widgetId, "downloadTemplateByRPC needLoadWidget: " + isLoad);

        sendRpc(
                "getWidgetPackage",
                optdataJson.toJSONString(), new BizCallback() {

                    @Override
                    public void onReceivedMessage(int code, String msg) {
                        tracker(loadWidgetOptions.widgetId, "downloadTemplateByRPC message: " + msg);

                        WidgetTemplate t = getWidgetTemplate(loadWidgetOptions.widgetId, code, msg);
                        if (!WidgetTemplate.isValid(t)) {
                            tracker(loadWidgetOptions.widgetId, "downloadTemplateByRPC invalidPackageUrl");

                            if (isLoad) {
                                InsideAppUtils.loadWidgetFailed(loadWidgetOptions, AromeExtConstants.ERROR_CODE_WIGET_PACKAGE_ERROE,
                                        "widgetPackage is empty or error", widgetStatusCallback);
                                INSTANCE_STATUS.put(loadWidgetOptions.widgetId,
                                        AromeExtSdkImpl.STATUS_RENDER_FAILED); // render_failedInvalidPackageUrl
                            }
                            return;
                        }

                        // A template reaches the cache only after passing isValid, so a bad
                        // response never gets stored.
                        AromeTemplateCache.getInstance().saveAromeTemplate(loadWidgetOptions.widgetId, t);
                        if (isLoad) {
                            renderCubeCard(context, loadWidgetOptions, t, widgetStatusCallback);
                        }

                    }
                });
    }

    /**
     * Returns a template only for CODE_SUCCESS and a JSON body whose success flag is true and
     * whose widgetInfo parses to an object. The template takes developVersion, packageUrl and md5
     * from that object. Any other case yields null; for example {"success":false} gives null even
     * with a success code.
     */
    private static WidgetTemplate getWidgetTemplate(long id, int code, String msg) {
        if (code != BizCallback.CODE_SUCCESS) {
            return null;
        }

        JSONObject responseJson = JSONObject.parseObject(msg);
        if (responseJson != null
                && responseJson.getBooleanValue("success")) {
            JSONObject widgetInfoJson = JSONObject.parseObject(
                    responseJson.getString("widgetInfo"));
            if (widgetInfoJson != null) {
                return new WidgetTemplate(id,
                        widgetInfoJson.getString("developVersion"),
                        widgetInfoJson.getString("packageUrl"),
                        widgetInfoJson.getString("md5"));
            }
        }

        return null;
    }

    /**
     * Describes the card to the engine by widget id, template version, package url and md5, and
     * passes the size and theme config as initial data. createCard at the end starts the load, and
     * nothing is attached until onLoaded reports success.
     */
    @MainThread
    private static void renderCubeCard(final Context context, final LoadWidgetOptions loadWidgetOptions,
                                       final WidgetTemplate info, final WidgetStatusCallback widgetStatusCallback) {
        tracker(loadWidgetOptions.widgetId, "renderCubeCard");

        final CubeCardConfig cardConfig = new CubeCardConfig();
        cardConfig.setTemplateId(String.valueOf(loadWidgetOptions.widgetId));
        cardConfig.setVersion(info.getVersion());

        CTemplateInfo.Builder builder = new CTemplateInfo.Builder();
        CTemplateInfo templateInfo = builder.setTemplateId(String.valueOf(loadWidgetOptions.widgetId))
                .setTemplateResourceRevision(info.getVersion())
                .setFileUrl(info.getPackageUrl())
                .setMD5(info.getMD5())
                .build();

        cardConfig.setTemplateInfo(templateInfo);

        CCardEnvData.Builder envBuilder = new CCardEnvData.Builder();
        CCardEnvData cCardEnvData = envBuilder.setClientName("SyncApp")
                .setClinetVersion("1.0.0")
                .build();
        cardConfig.setEnvData(cCardEnvData);
        //  当widget布局发生改变的时候, 生命周期回调
        cardConfig.setLayoutChangeListener(new CCardLayoutChangeListener() {
            @Override
            public void onLayout(Rect size, CubeCard cardInstance) {
                // Sends the new bounds to the card script's resize function as a JSON string. A
                // Rect with left 0, top 0, right 300 and bottom 200 becomes
                // {"left":0,"right":300,"top":0,"bottom":200}. A null card is skipped.
                if (null == cardInstance) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("left", size.left);
                jsonObject.put("right", size.right);
                jsonObject.put("top", size.top);
                jsonObject.put("bottom", size.bottom);
                AromeExtLogger.info("AromeExt_Client",
                        "onLayoutChanged: " + size);
                cardInstance.callJsFunction("resize", new Object[]{jsonObject.toJSONString()});
            }
        });

        // Width and height come straight from the options.
        cardConfig.setWidth(loadWidgetOptions.widgetWidth);
        cardConfig.setHeight(loadWidgetOptions.widgetHeight);

        JSONObject widgetInfoJson = new JSONObject();
        // The theme config is sent here as initial data, and again to the script's widgetInfo
        // function after loading.
        widgetInfoJson.put("widgetThemeConfig", loadWidgetOptions.widgetThemeConfig);
        cardConfig.setData(widgetInfoJson);

        tracker(loadWidgetOptions.widgetId, "render widgetinfoJson: " + widgetInfoJson.toJSONString());

        CCardCallback callback = new CCardCallback() {
            @Override
            public void onLoaded(final CubeCard cubeCard, CCardType cCardType, CubeCardConfig cubeCardConfig,
                                 CubeCardResultCode resultCode) {
                tracker(loadWidgetOptions.widgetId, "onLoaded: " + resultCode);

                // Any result other than success is reported with the render-failed code and the
                // result code's text. The status becomes render_failed, so the next loadWidget for
                // the id may try again.
                if (CubeCardResultCode.CubeCardResultSucc != resultCode) {
                    InsideAppUtils.loadWidgetFailed(loadWidgetOptions, AromeExtConstants.ERROR_CODE_RENDER_FAILED,
                            String.valueOf(resultCode), widgetStatusCallback);
                    INSTANCE_STATUS.put(loadWidgetOptions.widgetId, STATUS_RENDER_FAILED); // render_failed
                    return;
                }

                // View creation and attachment run on the main thread. The status turns to
                // render_success, and the card enters INSTANCE_MAP and CUBE_UID_MAP, only after
                // addView and renderView succeed. Any exception there marks render_failed and
                // reports 1004. A card whose widget was destroyed while rendering is recycled.
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!STATUS_RENDERING.equals(INSTANCE_STATUS.get(loadWidgetOptions.widgetId))) {
                                cubeCard.recycle();
                                return;
                            }

                            //没加载过的话，在这里加载一遍
                            CubeView view =  CubeService.instance().getEngine().createView(context);
                            loadWidgetOptions.widgetView.addView(view);
                            cubeCard.renderView(view);

                            INSTANCE_STATUS.put(loadWidgetOptions.widgetId, STATUS_RENDER_SUCCESS); // render_success
                            INSTANCE_MAP.put(loadWidgetOptions.widgetId, cubeCard);
                            CUBE_UID_MAP.put(cubeCard.getCardUid(), loadWidgetOptions.widgetId);
                            InsideAppUtils.loadWidgetSuccess(loadWidgetOptions, widgetStatusCallback);

                        } catch (Exception e) {
                            AromeExtLogger.error("AromeExt_Client",
                                    "renderCubeCard error", e);
                            INSTANCE_STATUS.put(loadWidgetOptions.widgetId, STATUS_RENDER_FAILED); // render_failed
                            InsideAppUtils.loadWidgetFailed(loadWidgetOptions, AromeExtConstants.ERROR_CODE_RENDER_FAILED,
                                    e.getMessage(), widgetStatusCallback);
                        }
                    }
                });

                // These script calls are made right away in the callback, before the posted view
                // attachment has run.
                JSONObject widgetinfoJson = new JSONObject();
                widgetinfoJson.put("widgetThemeConfig", loadWidgetOptions.widgetThemeConfig);
                cubeCard.callJsFunction("widgetInfo", new Object[]{widgetinfoJson.toJSONString()});
                tracker(loadWidgetOptions.widgetId,
                        "render widgetInfo: " + widgetinfoJson.toJSONString());

                // bizInfo is sent only when the options carry a query, using the payload that
                // appendBizContent builds from it.
                if (loadWidgetOptions.query != null) {
                    JSONObject query = AromeChatImpl.appendBizContent(loadWidgetOptions.widgetId, loadWidgetOptions.query);
                    cubeCard.callJsFunction("bizInfo", new Object[]{query.toJSONString()});
                    tracker(loadWidgetOptions.widgetId,
                            "render bizInfo: " + query.toJSONString());
                }
            }

        };
        
        CubeService.instance().getEngine().createCard(cardConfig, callback);
    }

    /**
     * Forwards the data to the card script's bizError function only when both the card and the
     * data exist. The log line is written either way, with an empty string for null data.
     */
    static void bizError(long widgetId, String data) {
        CubeCard cubeCard = INSTANCE_MAP.get(widgetId);
        if (null != cubeCard) {
            if (null != data) {
                cubeCard.callJsFunction("bizError", new Object[]{data});
            }
        }
        tracker(widgetId, "render bizError: " + (data == null ? "" : data));
    }

    /**
     * Stores the data under bizContent in the options' query, then refreshes with a null callback,
     * which keeps the stored status callback. Returns false, changing nothing, when the card or
     * its options are missing. The query is written without a null check, so this path expects
     * options loaded with a query.
     */
    static boolean refreshWidget(long widgetId, JSONObject data) {
        final CubeCard cubeCard = INSTANCE_MAP.get(widgetId);
        LoadWidgetOptions options = getLoadWidgetOptionsForWidgetId(widgetId);
        if (null != cubeCard && options != null) {
            options.query.put("bizContent", data);
            refreshWidget(cubeCard, options, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The options passed here replace the stored ones. Success is reported right away, while the
     * view move is only posted to the main thread.
     */
    private static void refreshWidget(final CubeCard cubeCard, final LoadWidgetOptions loadWidgetOptions,
                                      WidgetStatusCallback widgetStatusCallback ) {

        updateLoadWidgetOptionsForKey(loadWidgetOptions.widgetId, loadWidgetOptions);
        if (null != widgetStatusCallback) {
            WIDGET_STATUS_CALLBACK_MAP.put(loadWidgetOptions.widgetId, widgetStatusCallback);
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                CubeView subView = cubeCard.getBindView();
                if (null != subView) {
                    // Making the view visible undoes closeWidget. The view is removed from its
                    // current parent first because an Android view can have only one parent, and
                    // addView would throw otherwise.
                    subView.setVisibility(View.VISIBLE);
                    ViewGroup parent = (ViewGroup) subView.getParent();
                    if (null != parent) {
                        parent.removeView(subView);
                    }
                    loadWidgetOptions.widgetView.addView(subView);
                    AromeExtLogger.info("AromeExt_Client",
                            "showWidget, no need to createMUSInstance!");
                }
            }
        });

        InsideAppUtils.loadWidgetSuccess(loadWidgetOptions, widgetStatusCallback);

        // The theme config and, when present, the query are resent, so the script sees the values
        // from the newest options.
        JSONObject widgetinfoJson = new JSONObject();
        widgetinfoJson.put("widgetThemeConfig", loadWidgetOptions.widgetThemeConfig);
        cubeCard.callJsFunction("widgetInfo", new Object[]{widgetinfoJson.toJSONString()});
        tracker(loadWidgetOptions.widgetId, "refresh widgetInfo:"
                    + widgetinfoJson.toJSONString());

        if (loadWidgetOptions.query != null) {
            JSONObject query = AromeChatImpl.appendBizContent(loadWidgetOptions.widgetId, loadWidgetOptions.query);
            cubeCard.callJsFunction("bizInfo", new Object[]{query.toJSONString()});
            tracker(loadWidgetOptions.widgetId, "refresh bizInfo: " + query.toJSONString());
        }
        tracker(loadWidgetOptions.widgetId, "refreshWidget success");

    }

    /**
     * The card is removed from INSTANCE_MAP first, so concurrent notify, bizError and loadWidget
     * calls stop seeing it. Status, uid mappings, options and the status callback are cleared
     * immediately; the options and callback taken here then detach the view and get
     * onDestroyWidget on the main thread, so a load right after this keeps its own. When no card
     * is stored, a render in progress is dropped when it completes, and any other status such as
     * render_failed is kept.
     */
    static synchronized void destroyWidget(final long widgetId) {
        CubeCard cubeCard = null;
        synchronized (INSTANCE_MAP) {
            cubeCard = INSTANCE_MAP.remove(widgetId);
        }
        // reset runs whether or not a card was stored.
        AromeChatImpl.reset(widgetId);
        tracker(widgetId, "destroyWidget:" + widgetId
                    + ", cubeCard = " + cubeCard);
        if (null != cubeCard) {
            // Taken now: recycle below unbinds the view before this post runs.
            final CubeView bindView = cubeCard.getBindView();
            final LoadWidgetOptions loadWidgetOptions = LOAD_WIDGET_OPTIONS_MAP.remove(widgetId);
            final WidgetStatusCallback widgetStatusCallback = WIDGET_STATUS_CALLBACK_MAP.remove(widgetId);
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (null != loadWidgetOptions && bindView != null) {
                        loadWidgetOptions.widgetView.removeView(bindView);
                    }

                    if (widgetStatusCallback != null) {
                        widgetStatusCallback.onDestroyWidget();
                    }
                }
            });

            // The uid mapping goes with the card, so engine reports that arrive later for it carry
            // no widget info.
            CUBE_UID_MAP.remove(cubeCard.getCardUid());
            INSTANCE_STATUS.remove(widgetId);

            // Cube 回收
            cubeCard.recycle();
            // The report carries only the widget id, as JSON like {"widgetId":7}.
            JSONObject widgetInfo = new JSONObject();
            widgetInfo.put("widgetId", widgetId);
            InsideAppUtils.reportSuccessSpm(widgetInfo.toJSONString(), "destroyWidget");
            tracker(widgetId, "destroy widgetId" + widgetId);

        } else {
            INSTANCE_STATUS.remove(widgetId, STATUS_RENDERING);
        }
    }

    /**
     * Hides and detaches the view but keeps the card, its options and its status, so a later
     * loadWidget for the id takes the refresh path, which makes the view visible and attaches it
     * again. onCloseWidget is called before the view leaves its container. Nothing happens when no
     * card is stored or the card has no bound view.
     */
    static synchronized void closeWidget(final long widgetId) {
        final CubeCard cubeCard = INSTANCE_MAP.get(widgetId);
        if (null != cubeCard) {
            View subView = cubeCard.getBindView();
            if (null != subView) {
                subView.setVisibility(View.GONE);
                WidgetStatusCallback widgetStatusCallback = getWidgetStatusCallbackForWidgetId(widgetId);
                if (null != widgetStatusCallback) {
                    widgetStatusCallback.onCloseWidget();
                }
                tracker(widgetId, "closeWidget but not destroyWidget");
                LoadWidgetOptions loadWidgetOptions = getLoadWidgetOptionsForWidgetId(widgetId);
                if (null != loadWidgetOptions) {
                    loadWidgetOptions.widgetView.removeView(subView);
                }
                // The report uses an empty string when no options are stored.
                InsideAppUtils.reportSuccessSpm(loadWidgetOptions == null ? "" : loadWidgetOptions.getWidgetInfoStr()
                        , "closeWidget");
            }

        }
    }

    /**
     * With a stored card, calls the script function named by eventType, passing the JSON object
     * itself rather than its text. Without a card, the event is logged and dropped, except that a
     * widgetThemeConfig value is written into the stored options. A null dataJson becomes an empty
     * object, so the lookups below never see null.
     */
    static synchronized void notifyWidget(final long widgetId, String eventType, JSONObject dataJson) {
        if (null == dataJson) {
            dataJson = new JSONObject();
        }
        final CubeCard cubeCard = INSTANCE_MAP.get(widgetId);
        if (null != cubeCard) {
            JSONObject extInfo = new JSONObject();
            extInfo.put("widgetId", widgetId);
            InsideAppUtils.reportSuccessSpm(extInfo.toJSONString(), "notifyWidget");
            tracker(widgetId, "notifyWidget: eventName: " + eventType + "eventParams" + dataJson
                        .toJSONString());
            cubeCard.callJsFunction(eventType, new Object[]{dataJson});
        } else {
            tracker(widgetId, "notifyWidget no instance,widgetId: " + widgetId + "eventName: " + eventType
                        + "eventParams" + dataJson.toJSONString());

            if (dataJson.containsKey("widgetThemeConfig")) {
                updateWidgetThemeConfig(widgetId, dataJson);
            }
        }
    }

    /**
     * Edits the options object in place. Since LOAD_WIDGET_OPTIONS_MAP holds the object passed to
     * loadWidget, the caller's own options change too. A value getIntValue cannot convert is
     * caught and logged, leaving the old setting. Nothing happens when no options are stored.
     */
    private static void updateWidgetThemeConfig(long widgetId, JSONObject dataJson) {
        try {
            synchronized (LOAD_WIDGET_OPTIONS_MAP) {
                LoadWidgetOptions loadWidgetOptions = LOAD_WIDGET_OPTIONS_MAP.get(widgetId);
                if (loadWidgetOptions != null) {
                    loadWidgetOptions.widgetThemeConfig = dataJson.getIntValue("widgetThemeConfig");
                }
            }
        } catch (Throwable e) {
            AromeExtLogger.error("AromeExt_Client",
                    "updateWidgetThemeConfig error: " + e.getMessage());
        }
    }

    /**
     * A null or empty map is ignored; otherwise the whole map goes to the engine in one call.
     */
    static synchronized void loadFonts(HashMap<String, String> fontMap) {
        if (null == fontMap || fontMap.isEmpty()) {
            return;
        }
        AromeExtLogger.info("AromeExt_Client", "loadFonts: " + fontMap);
        CubeService.instance().getEngine().loadFonts(fontMap);
    }

    static synchronized void notifyNative(String eventType, JSONObject dataJson) {
        // Broadcasts to every stored card.
        notifyNative(eventType, dataJson, false);
    }

    /**
     * Makes sure the payload has a locationList. An existing list is kept. Otherwise the list is
     * built from the location object or, failing that, from whatever the receiver's current
     * location returns, and is left empty when there is no receiver. The event is always reported.
     * With isOnlyMiniApp the method stops there; otherwise every stored card's onWidgetContentInfo
     * script function gets the event type and params.
     */
    static synchronized void notifyNative(String eventType, JSONObject dataJson, boolean isOnlyMiniApp) {
        if (null == dataJson) {
            dataJson = new JSONObject();
        }
        if (dataJson.getJSONArray("locationList") == null) {
            List<JSONObject> list = new ArrayList<>();
            JSONObject location = dataJson.getJSONObject("location");
            if (location != null) {
                list.add(location);
            } else {
                if (getMessageRecevier() != null) {
                    list.add(getMessageRecevier().getCurrentLocation());
                }
            }
            dataJson.put("locationList", list);
        }

        AromeExtLogger.info("AromeExt_Client",
                "notifyNative: " + eventType + " eventParams: " + dataJson);
        JSONObject info = new JSONObject();
        info.put("eventType", eventType);
        info.put("eventParams", dataJson);
        InsideAppUtils.reportSuccessSpm(info.toJSONString(), "notifyNative");

        if (isOnlyMiniApp) {
            return;
        }
        // 给所有的微应用发布广播
        for (CubeCard cubeCard : INSTANCE_MAP.values()) {
            AromeExtLogger.info("AromeExt_Client",
                    "notifyNative all widgets : widgetcontentinfo");
            if (null != cubeCard) {
                cubeCard.callJsFunction("onWidgetContentInfo", new Object[]{info});
            }
        }
    }

    /**
     * Returns null when no init call has supplied a receiver.
     */
    static synchronized MessageRecevier getMessageRecevier() {
        return sMessageRecevier;
    }

    /**
     * Joins the product id, device id and current time in milliseconds with underscores, giving
     * for example 12_dev_345. Two calls on the same device within the same millisecond give the
     * same value.
     */
    static String generateReqNo() {
        long appId = AromeEnvironments.getInstance().getProductId();
        String deviceId = AromeEnvironments.getInstance().getDeviceId();
        return appId + "_" + deviceId + "_" + System.currentTimeMillis();
    }

}
