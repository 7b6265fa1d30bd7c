package com.alipay.arome.ext_client_sdk;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast with the given text and duration.
 */
public class ToastUtil {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
