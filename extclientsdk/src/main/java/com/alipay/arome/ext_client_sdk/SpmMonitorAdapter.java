/*
 * Bridges monitoring callbacks to the SDK's logger and its SPM reporting. Any instance can record
 * stage times with onStage into one static map. onEnd turns that map into JSON and sends it
 * through AromeExtSdkImpl.reportSpm, and the static getTimestamp reads single stages back. A stage
 * only shows up in a report if onStage recorded it before that onEnd call.
 */
package com.alipay.arome.ext_client_sdk;

import com.alibaba.fastjson.JSON;
import com.alipay.arome.ext_client_api.AromeExtLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SpmMonitorAdapter
 */
public class SpmMonitorAdapter {

    /**
     * Seed id passed as the first argument of every reportSpm call made by this class.
     */
    private static final String SEED_ID_AROME_EXT_WIDGET_PERFORMANCE = "AROME_EXT_WIDGET_PERFORMANCE";

    /**
     * Static, so shared by every instance whatever its monitor type. A stage name recorded again
     * overwrites the earlier time. Nothing here removes entries.
     */
    private static final Map<String, Long> TIME_STAMP_MAP = new ConcurrentHashMap<>();

    public SpmMonitorAdapter(String type) {

        monitorType = type;
    }

    private String monitorType;

    /**
     * Apart from onStage, onEnd and getTimestamp, the callbacks in this class only write a log
     * line.
     */
    public void onStart(String name) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onStart:" + name);
    }

    public void onEnd() {
        // Reports the whole shared map, including stages recorded through other instances.
        String extInfo = JSON.toJSONString(TIME_STAMP_MAP);
        // Because onEnd leaves the map as it is, a second onEnd reports the earlier stages again
        // along with any recorded since; extInfo looks like {"start":1000,"render":1250}.
        AromeExtSdkImpl.reportSpm(SEED_ID_AROME_EXT_WIDGET_PERFORMANCE, "clicked",
            extInfo, "");
        AromeExtLogger.info("AromeExt_Client",
            "SpmMonitorAdapter onEnd reportSpm extInfo:" + extInfo);
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onEnd:");
    }

    public void onEvent(String name, Object value) {
        // Name and value are joined with an underscore, so a null value is logged as the text
        // null.
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onEvent:" + name + "_"
                                                            + value);
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null name throws NullPointerException when put is
     * reached, after the log line has already been written.
     */
    public void onStage(String name, long timestamp) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onStage:" + name + "_"
                                                            + timestamp);
        // Stage timestamps are keyed by name only, so getTimestamp can read them back later.
        TIME_STAMP_MAP.put(name, timestamp);
    }

    /**
     * Returns 0 for a stage name that was never recorded.
     */
    public static long getTimestamp(String timestampNameStr) {
        // The map is read twice, so another thread could change the entry in between; a null name
        // throws NullPointerException. After onStage("render", 1250), getTimestamp("render")
        // returns 1250, while getTimestamp("load") returns 0.
        return TIME_STAMP_MAP.get(timestampNameStr) == null ? 0 : TIME_STAMP_MAP
            .get(timestampNameStr);
    }

    public void addBiz(String bizId, Map<String, Object> properties) {

    }

    public void addProperty(String propName, Object param) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter addProperty:"
                                                            + propName + "_" + param);
    }

    public void addStats(String statsName, double param) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter addStats:"
                                                            + statsName + "_" + param);
    }

    public void onSubProcedureStage(String procedure, String stage) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onSubProcedureStage:"
                                                            + procedure + "_" + stage);
    }

    public void onSubProcedureEvent(String procedure, String event) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onSubProcedureEvent:"
                                                            + procedure + "_" + event);
    }

    public void setSubProcedureStats(String procedure, String statsName, double value) {
        AromeExtLogger.info("AromeExt_Client",
            "SpmMonitorAdapter setSubProcedureStats:" + procedure + "_" + statsName + "_" + value);
    }

    public void setSubProcedureProperties(String procedure, String propName, Object value) {
        AromeExtLogger.info("AromeExt_Client",
            "SpmMonitorAdapter setSubProcedureProperties:" + procedure + "_" + propName + "_" + value);
    }

    public void onAppear() {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onAppear");
    }

    public void onDisappear() {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter onDisappear");
    }

    /**
     * Always returns null after logging.
     */
    public String parseReportUrl(String url) {
        AromeExtLogger.info("AromeExt_Client", "SpmMonitorAdapter parseReportUrl:"
                                                            + url);
        return null;
    }

}
