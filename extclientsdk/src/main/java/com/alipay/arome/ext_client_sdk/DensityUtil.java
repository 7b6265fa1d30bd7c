/*
 * Converts between dp and pixels using the display density, rounded to the nearest whole number:
 * 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
 */
package com.alipay.arome.ext_client_sdk;

import android.content.Context;

import com.alipay.arome.ext_client_api.AromeExtLogger;

public class DensityUtil {

    /**
     * 根据手机的密度从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        initScale(context);
        return (int) (dpValue * sScale + 0.5f);
    }

    /**
     * 根据手机的密度从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        initScale(context);
        return (int) (pxValue / sScale + 0.5f);
    }

    private static float sScale;
    /**
     * Reads the density again on every call; if that throws, the previous value is kept.
     */
    private static void initScale(Context context) {
        try {
            sScale = context.getResources().getDisplayMetrics().density;
        } catch (Throwable throwable) {
            AromeExtLogger.error("DensityUtil", throwable.getMessage());
        }
    }

}
