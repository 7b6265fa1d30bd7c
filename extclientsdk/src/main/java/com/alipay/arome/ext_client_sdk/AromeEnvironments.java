/*
 * Holds, for the whole process, the Application and InitBundle, together with the device fields
 * copied from the bundle. setEnvironment refuses a bundle that would change a deviceId or
 * productId already set. getAromeEnvironments exports the four device fields as a new JSON object.
 * The single instance is created on first use.
 */
package com.alipay.arome.ext_client_sdk;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.ext_client_api.data.InitBundle;

public class AromeEnvironments {

    /**
     * Created lazily by getInstance, under the class lock.
     */
    private static AromeEnvironments instance;

    public Application application;

    public InitBundle initBundle;

    public String deviceId;
    public long productId;
    public String hostAppId;
    public String signature;


    private AromeEnvironments() {
    }

    public static AromeEnvironments getInstance() {
        if (instance == null) {
            synchronized (AromeEnvironments.class) {
                if (instance == null) {
                    instance = new AromeEnvironments();
                }
            }
        }
        return instance;
    }

    /**
     * 设置 Application，InitBundle，DeviceId，ProductId
     */
    public boolean setEnvironment(Application app, InitBundle initBundle) {
        // 如果设备Id或，货品Id有变化，则返回错误
        if (this.initBundle != null
                && ((!TextUtils.isEmpty(this.initBundle.deviceId) && !this.initBundle.deviceId.equals(initBundle.deviceId))
                || (this.initBundle.productId != 0 && this.initBundle.productId != initBundle.productId))
        ) {
            // Example: after a bundle with deviceId "A" and productId 5, a bundle with deviceId
            // "B" or productId 6 returns false and changes nothing. A stored deviceId that is
            // empty, or a productId of 0, blocks nothing.
            return false;
        }
        // The fields are copied out of the bundle, so later setter calls change them without
        // touching initBundle.
        this.application = app;
        this.initBundle = initBundle;
        this.setDeviceId(this.initBundle.deviceId);
        this.setProductId(this.initBundle.productId);
        this.setHostAppId(this.initBundle.hostAppId);
        this.setSignature(this.initBundle.signature);
        return true;
    }

    /**
     * True until setEnvironment has stored a non-null application and bundle.
     */
    public boolean invalid() {
        return application == null || initBundle == null;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getHostAppId() {
        return hostAppId;
    }

    public void setHostAppId(String hostAppId) {
        this.hostAppId = hostAppId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Builds a new object on each call. productId goes in as a number.
     */
    public JSONObject getAromeEnvironments() {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("deviceId", this.deviceId);
        deviceInfo.put("productId", this.productId);
        deviceInfo.put("hostAppId", this.hostAppId);
        deviceInfo.put("signature", this.signature);
        return deviceInfo;
    }
}
