/*
 * Tests AromeExtApi through TestHost. It covers init, RPC, biz callbacks, remote pushes, and the
 * widget lifecycle of load, close, destroy and notify. It also covers the handlers the SDK sets on
 * the Cube engine config. setUp inits with device-1 and answers getWidgetPackage with version 1,
 * so any load renders unless a test replaces that answer. Widget work finishes on the main looper,
 * so tests wait through TestHost.load or TestHost.await. They read what a card received from its
 * recorded JS calls with TestHost.calls.
 */
package com.alipay.arome.ext_client_sdk;

import static com.alipay.arome.ext_client_sdk.TestHost.MESSAGES;
import static com.alipay.arome.ext_client_sdk.TestHost.RPC_ANSWERS;
import static com.alipay.arome.ext_client_sdk.TestHost.await;
import static com.alipay.arome.ext_client_sdk.TestHost.calls;
import static com.alipay.arome.ext_client_sdk.TestHost.card;
import static com.alipay.arome.ext_client_sdk.TestHost.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.alipay.arome.ext_client_api.callback.BizCallback;
import com.antfin.cube.antcrystal.api.CExceptionInfo;
import com.antfin.cube.antcrystal.api.CPerformanceType;
import com.antfin.cube.antcrystal.api.CubeCard;
import com.antfin.cube.antcrystal.api.CubeEngineConfig;
import com.antfin.cube.antcrystal.api.CubeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtApiTest {

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // "0 success" is expected on every run, so a repeat init with the same device id succeeds.
        assertEquals("0 success", TestHost.init("device-1"));
        // Default package answer, so loads succeed unless a test overrides it in RPC_ANSWERS.
        RPC_ANSWERS.put("getWidgetPackage", TestHost.widgetPackage("1"));
    }

    @Test
    public void initSetsUpTheEngineOnceAndRefusesAnotherDevice() {
        // Kept to show that no later init replaces the engine.
        Object engine = TestHost.engine().getEngine();
        // A different device id after init is refused with code 1.
        assertEquals("1 caller invalid , device info changed!", TestHost.init("device-2"));
        assertTrue(TestHost.engine().getEngine().getModules().containsKey("AromeJSBridge"));
        // The same device again succeeds and leaves the engine instance unchanged.
        assertEquals("0 success", TestHost.init("device-1"));
        assertSame(engine, TestHost.engine().getEngine());
    }

    @Test
    public void sendRpcGivesTheServiceAnswerToTheCallback() {
        RPC_ANSWERS.put("echo", "{\"ok\":1}");
        List<String> got = new ArrayList<>();
        // A known operationType returns its stored answer with code 0. An unknown one gets no
        // answer from the RPC handler, so the callback receives code 1 with MSG_NOT_AVAILABLE.
        AromeExtApi.sendRpc("echo", "{}", (code, message) -> got.add(code + " " + message));
        AromeExtApi.sendRpc("unknown", "{}", (code, message) -> got.add(code + " " + message));
        assertEquals("[0 {\"ok\":1}, 1 " + AromeServiceApp.MSG_NOT_AVAILABLE + "]", got.toString());
    }

    @Test
    public void bizCallbackGetsPushesUntilUnregistered() {
        List<String> got = new ArrayList<>();
        BizCallback callback = (code, message) -> got.add(code + " " + message);
        AromeExtApi.registerBizCallback("AMPE-EVENT-PUSH", callback);
        // push returns true while a callback is registered under the key and false after
        // unregistering, so "second" never arrives.
        assertTrue(AromeServiceApp.push("AMPE-EVENT-PUSH", "first"));
        AromeExtApi.unRegisterBizCallback("AMPE-EVENT-PUSH", callback);
        assertFalse(AromeServiceApp.push("AMPE-EVENT-PUSH", "second"));
        assertEquals("[0 first]", got.toString());
    }

    @Test
    public void initPushesReachReceiverCardsAndNative() {
        // Card 301 must be rendered first so the content pushes have a card to reach.
        load(301, events);
        // A WIDGET-PACKAGE-PUSH on aromeExtInit forwards the widgetInfo object to the receiver
        // with type 0.
        TestHost.push("aromeExtInit", "WIDGET-PACKAGE-PUSH", "{\"widgetInfo\":{\"widgetId\":5,\"widgetName\":\"w\",\"widgetVersion\":3}}");
        String message = MESSAGES.get(MESSAGES.size() - 1);
        // JSON key order may differ, so only the "0 " prefix is compared as text and the rest is
        // compared with assertJson.
        assertEquals("0 ", message.substring(0, 2));
        TestHost.assertJson("{\"widgetId\":5,\"widgetName\":\"w\",\"widgetVersion\":3}", message.substring(2));
        // A WIDGET-CONTENT-PUSH reaches card 301 as an onWidgetContentInfo call carrying the
        // remoteData.
        TestHost.push("aromeExtInit", "WIDGET-CONTENT-PUSH", "{\"widgetInfoList\":[{\"widgetId\":301}]}");
        assertEquals("[{\"widgetInfoList\":[{\"widgetId\":301}]}]", calls(card(301), "onWidgetContentInfo").toString());
        // A loginStatus push also goes to cards through onWidgetContentInfo; it is the second
        // call, with eventType updateAccountStatus.
        TestHost.push("aromeExtInit", "loginStatus", "{\"login\":false}");
        List<String> content = calls(card(301), "onWidgetContentInfo");
        assertEquals("updateAccountStatus", JSONObject.parseObject(content.get(1)).getString("eventType"));
    }

    @Test
    public void loadWidgetRendersIntoTheViewGroupAndReattachesOnASecondLoad() {
        FrameLayout box = load(302, events);
        TestHost.assertLoaded(events);
        assertTrue(box.getChildAt(0) instanceof CubeView);
        CubeCard card = card(302);
        // The CubeView placed in the container is the card's bound view.
        assertSame(box.getChildAt(0), card.getBindView());
        // Theme config 0 is passed in the first widgetInfo call when no theme was set.
        assertEquals("{\"widgetThemeConfig\":0}", calls(card, "widgetInfo").get(0));
        // bizInfo carries a reqNo with the same 2021_device-1_ prefix as chat requests.
        assertTrue(calls(card, "bizInfo").get(0).contains("\"reqNo\":\"2021_device-1_"));
        // Card count before the second load, to show that it reuses the card.
        int created = TestHost.engine().getEngine().getCards().size();

        // Loading 302 into a new container moves the same view. The first box empties, the new one
        // gets one child and no card is added.
        FrameLayout other = load(302, events);
        TestHost.assertLoaded(events);
        await(() -> other.getChildCount() == 1);
        assertEquals(0, box.getChildCount());
        assertSame(card, card(302));
        assertEquals(created, TestHost.engine().getEngine().getCards().size());
    }

    @Test
    public void aLaidOutCardIsResizedToItsViewBounds() {
        load(307, events);
        View view = card(307).getBindView();
        // Width stays 0 until layout runs on the main looper.
        await(() -> view.getWidth() > 0);
        List<String> resizes = calls(card(307), "resize");
        // The last resize call carries the view's left, right, top and bottom after layout.
        TestHost.assertJson("{\"left\":" + view.getLeft() + ",\"right\":" + view.getRight() + ",\"top\":"
                + view.getTop() + ",\"bottom\":" + view.getBottom() + "}", resizes.get(resizes.size() - 1));
    }

    @Test
    public void loadWidgetReportsItsErrors() {
        // A null context and null options are reported with code 1 and "caller invalid , please
        // init first".
        AromeExtApi.loadWidget(null, null, TestHost.status(events));
        // widgetId 0 is rejected as empty or error.
        AromeExtApi.loadWidget(null, new LoadWidgetOptions.Builder().widgetId(0).build(), TestHost.status(events));
        // A failed package answer makes the load of 303 fail, and no card is kept for it.
        RPC_ANSWERS.put("getWidgetPackage", "{\"success\":false}");
        load(303, events);
        assertEquals("[load 1 caller invalid , please init first, load 1 widgetId is empty or error, "
                + "load 1 widgetPackage is empty or error]", events.toString());
        assertNull(card(303));
    }

    @Test
    public void closeHidesAndDestroyRemovesAndRecycles() {
        FrameLayout box = load(304, events);
        CubeCard card = card(304);
        View view = card.getBindView();
        // closeWidget hides the view, detaches it from the container and reports close to the
        // load's status callback.
        AromeExtApi.closeWidget(304);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, box.getChildCount());
        assertEquals("close", events.get(events.size() - 1));

        // A reload after close reattaches the same view and makes it visible again.
        FrameLayout again = load(304, events);
        await(() -> again.getChildCount() == 1);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Destroy finishes asynchronously. Once destroy is reported, the view is detached, the
        // card recycled and the id removed from the map.
        AromeExtApi.destroyWidget(304);
        await(() -> events.contains("destroy"));
        assertEquals(0, again.getChildCount());
        assertTrue(card.isRecycled());
        assertNull(card(304));
    }

    @Test
    public void aLoadRightAfterDestroyKeepsItsOwnCallback() {
        load(308, events);
        FrameLayout box = TestHost.container();
        List<String> next = new ArrayList<>();
        // Destroy followed at once by a new load of the same id. The close below must reach the
        // new callback, while the old one last sees destroy.
        AromeExtApi.destroyWidget(308);
        AromeExtApi.loadWidget(box.getContext(), new LoadWidgetOptions.Builder().widgetId(308).widgetView(box).build(),
                TestHost.status(next));
        await(() -> next.contains("load 0 success"));
        AromeExtApi.closeWidget(308);
        assertEquals("[load 0 success, close]", next.toString());
        assertEquals("destroy", events.get(events.size() - 1));
    }

    @Test
    public void destroyWhileRenderingDropsTheCard() {
        load(309, events);
        // The first destroy clears 309. The next load is destroyed before its card exists, and the
        // card that appears later must be recycled and left unattached.
        AromeExtApi.destroyWidget(309);
        FrameLayout box = TestHost.container();
        List<CubeCard> cards = TestHost.engine().getEngine().getCards();
        int created = cards.size();
        AromeExtApi.loadWidget(box.getContext(), new LoadWidgetOptions.Builder().widgetId(309).widgetView(box).build(),
                TestHost.status(events));
        AromeExtApi.destroyWidget(309);
        // Waits for the pending load to create its card; that card ends up at index created in the
        // engine's list.
        await(() -> cards.size() > created);
        assertEquals(0, box.getChildCount());
        assertNull(card(309));
        assertTrue(cards.get(created).isRecycled());
    }

    @Test
    public void notifyWidgetCallsTheCardOrKeepsTheThemeForTheNextLoad() {
        load(305, events);
        JSONObject data = JSONObject.parseObject("{\"k\":\"v\"}");
        // For a loaded card, notifyWidget calls the named JS function with the data as its
        // argument.
        AromeExtApi.notifyWidget(305, "onEvent", data);
        assertEquals("[{\"k\":\"v\"}]", calls(card(305), "onEvent").toString());

        // Card 306 fails to load, so it is absent from the map when the theme notify arrives. The
        // theme is expected to be used as widgetInfo when 306 later loads.
        RPC_ANSWERS.put("getWidgetPackage", "{\"success\":false}");
        FrameLayout box = TestHost.container();
        LoadWidgetOptions options = new LoadWidgetOptions.Builder().widgetId(306).widgetView(box).build();
        AromeExtApi.loadWidget(box.getContext(), options, TestHost.status(events));
        await(() -> events.contains("load 1 widgetPackage is empty or error"));
        AromeExtApi.notifyWidget(306, "theme", JSONObject.parseObject("{\"widgetThemeConfig\":1}"));
        RPC_ANSWERS.put("getWidgetPackage", TestHost.widgetPackage("1"));
        AromeExtApi.loadWidget(box.getContext(), options, TestHost.status(events));
        await(() -> card(306) != null);
        assertEquals("{\"widgetThemeConfig\":1}", calls(card(306), "widgetInfo").get(0));
    }

    @Test
    public void notifyNativeFillsTheLocationAndTellsEveryCard() {
        load(307, events);
        // notifyNative wraps the data as eventType and eventParams, adds locationList from the
        // receiver, and sends it to the card as onWidgetContentInfo.
        AromeExtApi.notifyNative("onUpdate", JSONObject.parseObject("{\"a\":1}"));
        List<String> content = calls(card(307), "onWidgetContentInfo");
        TestHost.assertJson("{\"eventType\":\"onUpdate\",\"eventParams\":{\"a\":1,\"locationList\":[{\"latitude\":\"30.1\","
                + "\"longitude\":\"120.2\"}]}}", content.get(content.size() - 1));
    }

    @Test
    public void loadFontsReachesTheEngine() {
        HashMap<String, String> fonts = new HashMap<>();
        fonts.put("Alibaba-Sans", "/fonts/sans.ttf");
        // The font map is passed to the engine by name.
        AromeExtApi.loadFonts(fonts);
        assertEquals("/fonts/sans.ttf", TestHost.engine().getEngine().getFonts().get("Alibaba-Sans"));
    }

    @Test
    public void engineHandlersReportWithTheWidgetInfo() {
        load(308, events);
        String uid = card(308).getCardUid();
        CubeEngineConfig config = TestHost.engine().getConfig();
        // Both handlers find the card by its uid and report to SPM with its widget info. The
        // exception report holds it as JSON text, and the performance report as text containing
        // widgetId=308.
        config.getExceptionHandler().onException(new CExceptionInfo(uid, "JS_ERROR", "boom"));
        config.getPerformanceHandler().commit(CPerformanceType.CARD_RENDER, uid, Collections.singletonMap("cost", "12"));
        // The reports arrive through the SPM handler installed in TestHost.init, so the test waits
        // for both.
        await(() -> TestHost.report("AROME_EXT_CUBE_EXCEPTION") != null && TestHost.report("AROME_EXT_CUBE_PERFORMANCE") != null);
        JSONObject exception = TestHost.report("AROME_EXT_CUBE_EXCEPTION");
        assertEquals("JS_ERROR", exception.getString("cExceptionType"));
        assertEquals(308L, JSONObject.parseObject(exception.getString("widgetInfo")).getLongValue("widgetId"));
        JSONObject performance = TestHost.report("AROME_EXT_CUBE_PERFORMANCE");
        assertEquals("12", performance.getString("cost"));
        assertTrue(performance.getString("widgetInfo").contains("widgetId=308"));

        // The config handler answers cube_kit_config_key with text containing recycleInDetach and
        // gives null for other keys.
        assertTrue(config.getConfigHandler().getConfig("cube_kit_config_key").contains("recycleInDetach"));
        assertNull(config.getConfigHandler().getSingleConfig("other"));
        List<String> logs = new ArrayList<>();
        // Only debug output is captured, so the assertion shows both engine log kinds arrive at
        // debug.
        AromeExtLogger.setLogProxy(new AromeExtLogger.Proxy() {
            public void debug(String tag, String msg) { logs.add(msg); }
            public void info(String tag, String msg) { }
            public void warn(String tag, String msg) { }
            public void warn(String tag, String msg, Throwable tr) { }
            public void error(String tag, String msg) { }
            public void error(String tag, String msg, Throwable tr) { }
        });
        // The messages become "cube log:<tag> : <msg>" and "cube jslog : <msg>"; level 3 and the
        // null arguments do not appear in them.
        config.getLogHandler().log(null, 3, "render", "done", null);
        config.getLogHandler().jsLog(null, "hello");
        // Clears the proxy set above before asserting.
        AromeExtLogger.setLogProxy(null);
        assertEquals("[cube log:render : done, cube jslog : hello]", logs.toString());
    }
}
