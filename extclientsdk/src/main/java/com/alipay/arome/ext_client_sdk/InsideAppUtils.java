/*
 * Builds JSON extra info for widget request reports and submits each report to a small bounded
 * pool, so callers never wait on reporting. The load-widget helpers first notify the caller's
 * status callback with a JSON message and then report success or failure. On success they also
 * write the end time and the cost into the options query.
 */
package com.alipay.arome.ext_client_sdk;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.callback.WidgetStatusCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class InsideAppUtils {
    /**
     * Counts every report submitted and is used only to name the pool thread, so a name shows the
     * count at run time, not the task's own number.
     */
    private static AtomicInteger sCounter = new AtomicInteger();
    private static final String TAG = "AromeExt_Client:InsideAppUtils";

    public static final String SEED_ID_AROME_EXT_CUBE_PERFORMANCE = "AROME_EXT_CUBE_PERFORMANCE";
    public static final String SEED_ID_AROME_EXT_CUBE_EXCEPTION = "AROME_EXT_CUBE_EXCEPTION";
    private static final String SEED_ID_AROME_EXT_HANDLE_REQUEST = "AROME_EXT_HANDLE_REQUEST";

    public static void reportSpm(String seedId, String seedType, String extInfo) {
        sCounter.addAndGet(1);
        HANDLER_EXECUTOR.submit(new reportSpmTask("reportSpm", seedId, seedType, extInfo));
    }

    /**
     * result 0 marks success and 1 marks failure; both use the same seed id and the seed type
     * "clicked".
     */
    public static void reportSuccessSpm(String widgetInfo, String requestType) {
        JSONObject extInfo = new JSONObject();
        extInfo.put("widgetInfo", widgetInfo);
        extInfo.put("requestType", requestType);
        extInfo.put("result", 0);
        InsideAppUtils.reportSpm(SEED_ID_AROME_EXT_HANDLE_REQUEST, "clicked", extInfo.toJSONString());
    }

    public static void loadWidgetSuccess(LoadWidgetOptions options, WidgetStatusCallback widgetStatusCallback) {
        String msg = getWidgetCallbackMsg(options, "success");
        if (widgetStatusCallback != null) {
            widgetStatusCallback.onLoadWidget(WidgetStatusCallback.CODE_SUCCESS, msg);
        }
        if (options != null && options.query != null) {
            long endTime = System.currentTimeMillis();
            options.query.put("loadWidgetEndTime", endTime);
            // Cost is the end time minus the start time stored earlier in the query: start 1000
            // and end 1250 give 250. A missing start reads as 0, which makes the cost equal to the
            // end time.
            options.query.put("loadWidgetCost", endTime - options.query.getLongValue("loadWidgetStartTime"));
        }
        InsideAppUtils.reportSuccessSpm(options == null ? "" : options.getWidgetInfoStr(), "loadWidget");
    }

    public static void reportFailedSpm(String widgetInfo, String requestType, int errorCode, String errorMsg) {
        JSONObject extInfo = new JSONObject();
        extInfo.put("widgetInfo", widgetInfo);
        extInfo.put("requestType", requestType);
        extInfo.put("result", 1);
        extInfo.put("errorCode", errorCode);
        extInfo.put("errorMsg", errorMsg);
        InsideAppUtils.reportSpm(SEED_ID_AROME_EXT_HANDLE_REQUEST, "clicked", extInfo.toJSONString());
    }

    public static void loadWidgetFailed(LoadWidgetOptions options, int errorCode, String errorMsg, WidgetStatusCallback widgetStatusCallback) {
        String msg = getWidgetCallbackMsg(options, errorMsg);
        if (widgetStatusCallback != null) {
            widgetStatusCallback.onLoadWidget(WidgetStatusCallback.CODE_FAILURE, msg);
        }
        // The reported errorMsg is the JSON wrapper from getWidgetCallbackMsg, not the raw
        // message.
        InsideAppUtils.reportFailedSpm(options == null ? "" : options.getWidgetInfoStr(), "loadWidget", errorCode, msg);
    }

    /**
     * Returns a JSON object holding msg and reqNo; reqNo is empty when options are null.
     */
    public static String getWidgetCallbackMsg(LoadWidgetOptions loadWidgetOptions, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("msg", msg);
        obj.put("reqNo", loadWidgetOptions == null ? "" : loadWidgetOptions.getReqNo());
        return obj.toJSONString();
    }

    /**
     * Times come from elapsedRealtime. toString shows the name, the creation time and the run
     * start, and the run start reads 0 before the run and after a report completes.
     */
    private static class reportSpmTask implements Runnable {
        private String seedId;
        private String seedType;
        private String extInfo;
        private String taskName;
        private long createTime;
        private long startRunTime;

        public reportSpmTask(String taskName, String seedId, String seedType, String extInfo) {
            this.taskName = taskName;
            this.seedId = seedId;
            this.seedType = seedType;
            this.extInfo = extInfo;
            this.createTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void run() {
            try {
                Thread thread = Thread.currentThread();
                // Renames the pool thread on every run, since threads are reused across tasks.
                thread.setName("reportSpm_" + taskName + "_" + sCounter.get());
                startRunTime = SystemClock.elapsedRealtime();
                AromeExtSdkImpl.reportSpm(seedId, seedType, extInfo, "");
                startRunTime = 0;
            } catch (Throwable throwable) {
                AromeExtLogger.warn(TAG, "exception happen in " + taskName, throwable);
            }
        }

        @Override
        public @NonNull String toString() {
            return taskName + "_" + createTime + "_" + startRunTime;
        }
    }

    /**
     * Five core threads, growing to nine only after the 32-slot deque is full; extra threads end
     * after 10 ms idle. When all nine threads are busy and the deque is full, the oldest queued
     * report is dropped to make room.
     */
    private static final ExecutorService HANDLER_EXECUTOR = new ThreadPoolExecutor(5,
            9, 10, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(32),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.DiscardOldestPolicy());
}
