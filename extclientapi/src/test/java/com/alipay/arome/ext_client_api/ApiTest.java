/*
 * Checks two things in the API module under Robolectric. First, every Parcelable bundle type reads
 * back through an Android Parcel the same field values it wrote. Second, AromeExtLogger forwards
 * each log level to a proxy once one is set and stops after it is cleared. Each bundle's fields
 * are joined with "/" so one assertEquals checks all of them in order.
 */
package com.alipay.arome.ext_client_api;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.alipay.arome.ext_client_api.data.ChatBundle;
import com.alipay.arome.ext_client_api.data.ChatCallbackBundle;
import com.alipay.arome.ext_client_api.data.InitBundle;
import com.alipay.arome.ext_client_api.data.MessageBundle;
import com.alipay.arome.ext_client_api.data.NativeBundle;
import com.alipay.arome.ext_client_api.data.RegisterBizCallbackBundle;
import com.alipay.arome.ext_client_api.data.RpcBundle;
import com.alipay.arome.ext_client_api.data.RpcCallbackBundle;
import com.alipay.arome.ext_client_api.data.SpmBundle;
import com.alipay.arome.ext_client_api.data.UnregisterBizCallbackBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Writes the bundle, rewinds, rebuilds it through its creator and recycles the parcel. The
     * round trip only matches when the creator reads fields in the same order and with the same
     * types that writeToParcel writes them.
     */
    private static <T extends Parcelable> T roundTrip(T bundle, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Writing leaves the position at the end. Without the rewind, createFromParcel would read
        // past the written data.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // Recycling returns the parcel to Android's pool. The rebuilt object already holds its own
        // field values.
        parcel.recycle();
        return read;
    }

    @Test
    public void bundlesReadBackWhatTheyWrote() {
        // The long productId 42L prints as "42" in the joined string.
        InitBundle init = roundTrip(new InitBundle("host", 42L, "dev", "sig"), InitBundle.CREATOR);
        assertEquals("host/42/dev/sig", init.hostAppId + "/" + init.productId + "/" + init.deviceId + "/" + init.signature);
        ChatBundle chat = roundTrip(new ChatBundle("query", "{}", "c1"), ChatBundle.CREATOR);
        assertEquals("query/{}/c1", chat.chatType + "/" + chat.options + "/" + chat.callbackId);
        // code is an int here, 7, read back between two strings. A read-order mismatch would shift
        // every later field.
        ChatCallbackBundle chatBack = roundTrip(new ChatCallbackBundle("sync_callback", 7, "m", "c2"), ChatCallbackBundle.CREATOR);
        assertEquals("sync_callback/7/m/c2", chatBack.callbackType + "/" + chatBack.code + "/" + chatBack.message + "/" + chatBack.callbackId);
        MessageBundle message = roundTrip(new MessageBundle("biz", "msg"), MessageBundle.CREATOR);
        assertEquals("biz/msg", message.bizType + "/" + message.message);
        NativeBundle nativeBundle = roundTrip(new NativeBundle("event", "params"), NativeBundle.CREATOR);
        assertEquals("event/params", nativeBundle.eventName + "/" + nativeBundle.eventParams);
        // callbackId is a long in the register and unregister bundles but a string in the chat and
        // RPC bundles.
        RegisterBizCallbackBundle register = roundTrip(new RegisterBizCallbackBundle("biz", 5L), RegisterBizCallbackBundle.CREATOR);
        assertEquals("biz/5", register.bizType + "/" + register.callbackId);
        UnregisterBizCallbackBundle unregister = roundTrip(new UnregisterBizCallbackBundle("biz", 6L), UnregisterBizCallbackBundle.CREATOR);
        assertEquals("biz/6", unregister.bizType + "/" + unregister.callbackId);
        RpcBundle rpc = roundTrip(new RpcBundle("op", "data", "c3"), RpcBundle.CREATOR);
        assertEquals("op/data/c3", rpc.operationType + "/" + rpc.requestData + "/" + rpc.callbackId);
        RpcCallbackBundle rpcBack = roundTrip(new RpcCallbackBundle(3, "m", "c4"), RpcCallbackBundle.CREATOR);
        assertEquals("3/m/c4", rpcBack.code + "/" + rpcBack.message + "/" + rpcBack.callbackId);
        SpmBundle spm = roundTrip(new SpmBundle("seed", "type", "ext"), SpmBundle.CREATOR);
        assertEquals("seed/type/ext", spm.seedId + "/" + spm.seedType + "/" + spm.extInfo);
    }

    @Test
    public void loggerSendsToTheProxyOnceSet() {
        final List<String> lines = new ArrayList<>();
        // The proxy records each call as its first letter, tag and message, so the final list
        // shows both the order and the level.
        AromeExtLogger.setLogProxy(new AromeExtLogger.Proxy() {
            public void debug(String tag, String msg) { lines.add("d " + tag + " " + msg); }
            public void info(String tag, String msg) { lines.add("i " + tag + " " + msg); }
            public void warn(String tag, String msg) { lines.add("w " + tag + " " + msg); }
            // The three-argument variants record the message and the throwable's message but not
            // the tag, so the entry reads "w d x" without "t".
            public void warn(String tag, String msg, Throwable tr) { lines.add("w " + msg + " " + tr.getMessage()); }
            public void error(String tag, String msg) { lines.add("e " + tag + " " + msg); }
            public void error(String tag, String msg, Throwable tr) { lines.add("e " + msg + " " + tr.getMessage()); }
        });
        AromeExtLogger.debug("t", "a");
        AromeExtLogger.info("t", "b");
        AromeExtLogger.warn("t", "c");
        AromeExtLogger.warn("t", "d", new Exception("x"));
        AromeExtLogger.error("t", "e");
        AromeExtLogger.error("t", "f", new Exception("y"));
        // Clearing the proxy resets logger state shared with other tests. The later "after" line
        // must not reach the list.
        AromeExtLogger.setLogProxy(null);
        AromeExtLogger.info("t", "after");
        // Six entries, one per call before the proxy was cleared, in call order.
        assertEquals("[d t a, i t b, w t c, w d x, e t e, e f y]", lines.toString());
    }
}
