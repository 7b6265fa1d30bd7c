package com.alipay.arome.ext_client_api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * JSON helpers that never throw: missing or malformed input gives null or the default.
 */
public class H5Utils {

  /**
   * The JSON object in text, or null for empty text or text that is no JSON object.
   */
  public static JSONObject parseObject(String text) {
    if (TextUtils.isEmpty(text)) {
      return null;
    }
    try {
      return JSONObject.parseObject(text);
    } catch (Exception e) {
      AromeExtLogger.warn(AromeExtConstants.TAG, "parseObject error: " + e.getMessage());
      return null;
    }
  }

  /**
   * The value's text (a nested object as JSON text), or null when the object or key is missing.
   */
  public static String getString(JSONObject jsonObject, String key) {
    return jsonObject == null ? null : jsonObject.getString(key);
  }

  public static String getString(JSONObject jsonObject, String key, String defaultValue) {
    String value = getString(jsonObject, key);
    return value == null ? defaultValue : value;
  }

  public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
    if (jsonObject == null) {
      return defaultValue;
    }
    try {
      Boolean value = jsonObject.getBoolean(key);
      return value == null ? defaultValue : value;
    } catch (Exception e) {
      return defaultValue;
    }
  }
}
