// Replacement of the Arome service client library (outside code): the client's view of its host app.
package com.alipay.arome.aromecli;

import android.app.ActivityThread;
import android.content.Context;

public class AromeInit {

    /**
     * The running application.
     */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
