// Plain stand-in of the Cube card engine (a renderer that can't be had here): where the engine and card scripts log.
package com.antfin.cube.platform.handler;

import android.content.Context;

public interface ICKLogHandler {
    void log(Context context, int level, String tag, String message, Throwable throwable);

    void jsLog(Context context, String message);
}
