/*
 * Sends each log call to the installed Proxy if one is set; otherwise it goes to android.util.Log
 * with the same tag, message and throwable. A single static proxy serves every caller, so setting
 * it redirects all later calls in the process.
 */
package com.alipay.arome.ext_client_api;

import android.util.Log;

public class AromeExtLogger {

    /**
     * While this is null, every method falls back to android.util.Log, and setLogProxy(null)
     * restores that behaviour.
     */
    private static Proxy sLogProxy = null;

    public static void setLogProxy(Proxy logProxy) {
        sLogProxy = logProxy;
    }

    public static void debug(String tag, String msg) {
        if (sLogProxy != null) {
            sLogProxy.debug(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (sLogProxy != null) {
            sLogProxy.info(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (sLogProxy != null) {
            sLogProxy.warn(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable tr) {
        if (sLogProxy != null) {
            sLogProxy.warn(tag, msg, tr);
        } else {
            Log.w(tag, msg, tr);
        }
    }

    public static void error(String tag, String msg) {
        if (sLogProxy != null) {
            sLogProxy.error(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (sLogProxy != null) {
            sLogProxy.error(tag, msg, tr);
        } else {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * An implementation gets exactly the arguments the static methods received, including the warn
     * and error overloads that carry a Throwable.
     */
    public interface Proxy {
        void debug(String tag, String msg);
        void info(String tag, String msg);
        void warn(String tag, String msg);
        void warn(String tag, String msg, Throwable tr);
        void error(String tag, String msg);
        void error(String tag, String msg, Throwable tr);
    }
}
