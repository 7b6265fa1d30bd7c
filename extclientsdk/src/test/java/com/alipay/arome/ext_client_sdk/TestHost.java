/*
 * Serves every test class as a fake host and service app. init registers RPC and SPM handlers on
 * AromeServiceApp and inits AromeExtApi with RECEIVER, which records messages and returns
 * LOCATION. Static collections record what the SDK sent (MESSAGES, SPM_REPORTS) and what RPCs
 * answer (RPC_ANSWERS). Tests therefore set answers before acting and read the records afterwards.
 * container, load, status and await turn widget work on the main looper into events a test can
 * wait for. card and calls read the SDK's card map and the JS calls a card recorded.
 */
package com.alipay.arome.ext_client_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.alipay.arome.ext_client_api.callback.WidgetStatusCallback;
import com.alipay.arome.ext_client_api.data.InitBundle;
import com.alipay.mobile.antcube.CubeService;
import com.antfin.cube.antcrystal.api.CubeCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host app and the service app for the tests: init, the message receiver, answers.
 */
final class TestHost {

    /**
     * Request type codes used to register handlers with AromeServiceApp.answer; CHAT is also the
     * type under which chat pushes reach the receiver.
     */
    static final int RPC = 1003;
    static final int CHAT = 1004;
    static final int JSAPI = 1005;
    static final int SPM = 1007;
    static final int GET_USER_INFO = 1002;
    static final int LOGIN = 1001;

    /** What the receiver got, as "type message". */
    static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
    /** Reported SPM, as "seedId extInfo". */
    static final List<String> SPM_REPORTS = new CopyOnWriteArrayList<>();
    /**
     * Answer body by operationType. A missing key makes the RPC handler return null, which callers
     * see as MSG_NOT_AVAILABLE.
     */
    static final Map<String, String> RPC_ANSWERS = new ConcurrentHashMap<>();
    /**
     * Expected verbatim in chat and notifyNative location lists.
     */
    static final JSONObject LOCATION = JSONObject.parseObject("{\"latitude\":\"30.1\",\"longitude\":\"120.2\"}");

    static final MessageRecevier RECEIVER = new MessageRecevier() {
        @Override
        public void onReceivedMessage(int messageType, String message) {
            MESSAGES.add(messageType + " " + message);
        }

        @Override
        public JSONObject getCurrentLocation() {
            return LOCATION;
        }
    };

    private TestHost() {
    }

    /** Inits the SDK as a host app does and answers RPCs from RPC_ANSWERS; returns "code result". */
    static String init(String deviceId) {
        // The lookup runs on each request, so a later change to RPC_ANSWERS affects later calls.
        AromeServiceApp.answer(RPC, params -> {
            String answer = RPC_ANSWERS.get(params.getString("operationType"));
            return answer == null ? null : AromeServiceApp.reply(true, 0, answer);
        });
        AromeServiceApp.answer(SPM, params -> {
            SPM_REPORTS.add(params.getString("seedId") + " " + params.getString("extInfo"));
            return AromeServiceApp.reply(true, 0, "");
        });
        // One-element array so the lambda can set the result; it stays null if init has not called
        // back by the time it returns.
        final String[] result = new String[1];
        AromeExtApi.init(RuntimeEnvironment.getApplication(), new InitBundle("host-app", 2021L, deviceId, "sign"),
                (code, message) -> result[0] = code + " " + message, RECEIVER);
        return result[0];
    }

    static void await(java.util.function.BooleanSupplier done) {
        // Ten-second wall-clock limit, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the queued main-looper tasks, then sleeps briefly so background work can finish
            // and post back.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted alongside the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FrameLayout container() {
        // setup drives the activity through its start, so the container is attached and gets laid
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        activity.setContentView(box);
        return box;
    }

    static String widgetPackage(String version) {
        // The md5 is "md5-" plus the version, which TemplateCacheTest expects in the saved cache
        // file.
        return "{\"success\":true,\"widgetInfo\":{\"developVersion\":\"" + version
                + "\",\"packageUrl\":\"https://cdn.example/w.zip\",\"md5\":\"md5-" + version + "\"}}";
    }

    /** Records each status callback as "load code msg", "close" or "destroy". */
    static WidgetStatusCallback status(final List<String> events) {
        return new WidgetStatusCallback() {
            @Override
            public void onLoadWidget(int code, String msg) {
                // msg is JSON and only its msg field is kept, giving records such as "load 0
                // success".
                events.add("load " + code + " " + JSONObject.parseObject(msg).getString("msg"));
            }

            @Override
            public void onDestroyWidget() {
                events.add("destroy");
            }

            @Override
            public void onCloseWidget() {
                events.add("close");
            }
        };
    }

    /** Loads a widget into a new container, waits for its status and returns the container. */
    static FrameLayout load(long widgetId, List<String> events) {
        FrameLayout box = container();
        // Waits for any new record, not a success, so a failing load also returns.
        int before = events.size();
        AromeExtApi.loadWidget(box.getContext(), new LoadWidgetOptions.Builder().widgetId(widgetId).widgetView(box).build(),
                status(events));
        await(() -> events.size() > before);
        return box;
    }

    static CubeCard card(long widgetId) {
        // Reads the SDK's own map; null when the widget was never rendered or has been destroyed.
        return AromeExtSdkImpl.INSTANCE_MAP.get(widgetId);
    }

    static List<String> calls(CubeCard card, String function) {
        List<String> found = new ArrayList<>();
        for (CubeCard.JsCall call : card.getJsCalls()) {
            if (call.function.equals(function)) {
                // Only the first argument of each matching call is kept, as text.
                found.add(String.valueOf(call.args[0]));
            }
        }
        return found;
    }

    static void assertLoaded(List<String> events) {
        // Checks only the newest record.
        assertEquals("load 0 success", events.get(events.size() - 1));
    }

    /** The extInfo of the first SPM report with this seedId, or null. */
    static JSONObject report(String seedId) {
        for (String report : SPM_REPORTS) {
            if (report.startsWith(seedId + " ")) {
                // The first match wins, so a later report with the same seedId is never returned.
                return JSONObject.parseObject(report.substring(seedId.length() + 1));
            }
        }
        return null;
    }

    /** Pushes {remoteType, remoteData} to the remote callback under the key. */
    static void push(String key, String type, String data) {
        JSONObject push = new JSONObject();
        push.put("remoteType", type);
        push.put("remoteData", data);
        // Fails the test if nothing is registered under the key.
        assertTrue(AromeServiceApp.push(key, push.toJSONString()));
    }

    static void assertJson(String expected, String actual) {
        // Compares the parsed objects, so key order does not matter.
        assertEquals(JSONObject.parseObject(expected), JSONObject.parseObject(actual));
    }

    static CubeService engine() {
        return CubeService.instance();
    }
}
