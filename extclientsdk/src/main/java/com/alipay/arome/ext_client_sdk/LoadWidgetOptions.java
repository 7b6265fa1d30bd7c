/*
 * Carries the parameters for loading a widget: an id, the host ViewGroup, a width and height, a
 * theme flag and an optional JSON query. A Builder collects these through chained setters, sets
 * the theme flag from the app's night mode when it is created, and copies its fields into a new
 * instance in build(). getWidgetInfoStr() turns every field except the view into one JSON string.
 * makeReqNo() fills the query with a request number and a load start time, and getReqNo() reads
 * that number back.
 */
package com.alipay.arome.ext_client_sdk;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class LoadWidgetOptions {

    public static final String REQ_NO = "reqNo";

    public long widgetId;
    public ViewGroup widgetView;
    public int widgetWidth;
    public int widgetHeight;
    public int widgetThemeConfig;
    public JSONObject query;

    public LoadWidgetOptions(long widgetId, ViewGroup widgetView, int widgetWidth, int widgetHeight, int widgetThemeConfig, JSONObject query) {
        this.widgetId = widgetId;
        this.widgetView = widgetView;
        this.widgetWidth = widgetWidth;
        this.widgetHeight = widgetHeight;
        this.widgetThemeConfig = widgetThemeConfig;
        this.query = query;
    }

    public static class Builder {

        private long widgetId;
        private ViewGroup widgetView;
        private int widgetWidth;
        private int widgetHeight;
        private int widgetThemeConfig;
        private JSONObject query;

        public Builder() {
            // Masking uiMode keeps only the night bits, and only UI_MODE_NIGHT_YES gives 1; "not
            // night" and "undefined" both give 0. The application held by AromeEnvironments must
            // already be available, or this line throws.
            boolean isDarkMode = (AromeEnvironments.getInstance().application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            this.widgetThemeConfig = isDarkMode ? 1 : 0;
        }

        public Builder widgetId(long widgetId) {
            this.widgetId = widgetId;
            return this;
        }

        public Builder widgetView(ViewGroup widgetView) {
            this.widgetView = widgetView;
            return this;
        }

        public Builder widgetWidth(int widgetWidth) {
            this.widgetWidth = widgetWidth;
            return this;
        }

        public Builder widgetHeight(int widgetHeight) {
            this.widgetHeight = widgetHeight;
            return this;
        }

        /**
         * Replaces the night-mode default set in the constructor, which uses 1 for dark and 0
         * otherwise.
         */
        @Deprecated
        public Builder widgetThemeConfig(int widgetThemeConfig) {
            this.widgetThemeConfig = widgetThemeConfig;
            return this;
        }

        public Builder query(JSONObject query) {
            this.query = query;
            return this;
        }

        public LoadWidgetOptions build() {
            return new LoadWidgetOptions(widgetId, widgetView, widgetWidth, widgetHeight, widgetThemeConfig, query);
        }
    }

    public String getWidgetInfoStr() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("widgetId", widgetId);
        jsonObject.put("widgetWidth", widgetWidth);
        jsonObject.put("widgetHeight", widgetHeight);
        jsonObject.put("widgetThemeConfig", widgetThemeConfig);
        // A null query becomes an empty string. Otherwise the query is embedded as a JSON string,
        // not as a nested object, so readers must parse it a second time.
        jsonObject.put("query", query == null ? "" : this.query.toJSONString());
        return jsonObject.toJSONString();
    }

    @Override
    public String toString() {
        return "LoadWidgetOptions{" +
                "widgetId=" + widgetId +
                ", widgetView=" + widgetView +
                ", widgetWidth=" + widgetWidth +
                ", widgetHeight=" + widgetHeight +
                ", widgetThemeConfig=" + widgetThemeConfig +
                ", query=" + query +
                '}';
    }

    /**
     * Creates the query if needed, so later reads of the query find an object.
     */
    void makeReqNo() {
        if (query == null) {
            query = new JSONObject();
        }
        // An existing non-empty reqNo is kept, so repeated calls keep the same request number.
        if (TextUtils.isEmpty(query.getString(REQ_NO))) {
            query.put(REQ_NO, AromeExtSdkImpl.generateReqNo());
        }

        // Record when widget loading started
        query.put("loadWidgetStartTime", System.currentTimeMillis());
    }

    /**
     * Returns an empty string when there is no query, and otherwise whatever the query holds under
     * reqNo.
     */
    String getReqNo() {
        return query == null ? "" : query.getString(REQ_NO);
    }
}
