/*
 * Tests AromeBridgeModule, the methods a card script calls, along with the engine's image handler
 * and SpmMonitorAdapter. Every bridge call gets the same CubeJSCallback, which adds String.valueOf
 * of each result to replies. Many assertions pick replies by index, so adding or reordering calls
 * shifts later indexes. Service answers come from AromeServiceApp.answer or TestHost.RPC_ANSWERS,
 * and messages forwarded to the host receiver show up in TestHost.MESSAGES.
 */
package com.alipay.arome.ext_client_sdk;

import static com.alipay.arome.ext_client_sdk.TestHost.MESSAGES;
import static com.alipay.arome.ext_client_sdk.TestHost.RPC_ANSWERS;
import static com.alipay.arome.ext_client_sdk.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.antfin.cube.antcrystal.api.CubeJSCallback;
import com.antfin.cube.platform.handler.ICKImageHandler;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CardSideTest {

    /**
     * A fresh bridge per test. The service answers and TestHost state it reaches are set up in
     * setUp and in each test.
     */
    private final AromeBridgeModule bridge = new AromeBridgeModule();
    /** What the card's script got back, as text. */
    private final List<String> replies = new ArrayList<>();
    /**
     * Records each result as text, in the order the bridge answers.
     */
    private final CubeJSCallback script = result -> replies.add(String.valueOf(result));
    /**
     * Filled by recordAndReply with the parameters each service request carried.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.init("device-1");
    }

    @After
    public void tearDown() {
        // Clears Glide's global instance so the image test leaves no loader state for the next
        // test.
        Glide.tearDown();
    }

    /**
     * Records one entry per request as "key=value" pairs in the order of keys, trimmed. With no
     * keys the entry is an empty string. Every request gets the same success reply.
     */
    private AromeServiceApp.Answer recordAndReply(final String... keys) {
        return params -> {
            StringBuilder request = new StringBuilder();
            for (String key : keys) {
                request.append(key).append('=').append(params.get(key)).append(' ');
            }
            requests.add(request.toString().trim());
            return AromeServiceApp.reply(true, 0, "{\"result\":{\"userId\":\"u9\"},\"done\":true}");
        };
    }

    @Test
    public void receiverMethodsForwardTheirParamsOrFail() {
        // MESSAGES may already hold entries from init, so only the tail added here is compared.
        int before = MESSAGES.size();
        bridge.aromeLaunchApp("{\"appId\":\"a\"}", script);
        bridge.aromeNavigation("{\"to\":\"home\"}", script);
        bridge.aromeNotifyHardware("{\"code\":0,\"params\":\"fan\"}", script);
        bridge.aromeNotifyHardware("{\"code\":7,\"params\":\"door\"}", script);
        // Launch forwards type 2 and navigation type 1, each with the raw params. For
        // notifyHardware, code 0 is sent as type 3 while a non-zero code such as 7 is sent as
        // itself, each followed by "params".
        assertEquals("[2 {\"appId\":\"a\"}, 1 {\"to\":\"home\"}, 3 fan, 7 door]", MESSAGES.subList(before, MESSAGES.size()).toString());
        // Empty or null params forward nothing and answer success false, giving four successes
        // then three failures.
        bridge.aromeLaunchApp("", script);
        bridge.aromeNavigation(null, script);
        bridge.aromeNotifyHardware("", script);
        assertEquals("[{\"success\":true}, {\"success\":true}, {\"success\":true}, {\"success\":true}, "
                + "{\"success\":false}, {\"success\":false}, {\"success\":false}]", replies.toString());

        // Location is reply 7, after the seven replies above.
        bridge.aromeGetCurrentLocation(script);
        assertEquals(TestHost.LOCATION.toJSONString(), replies.get(7));
        bridge.aromeGetSystemInfo(script);
        // System info echoes the init values from TestHost.init, with productId as a number.
        TestHost.assertJson("{\"deviceId\":\"device-1\",\"productId\":2021,\"hostAppId\":\"host-app\",\"signature\":\"sign\"}", replies.get(8));
    }

    @Test
    public void rpcAndServiceMethodsRelayTheServiceAnswer() {
        // RPC_ANSWERS maps an operationType to the answer text the aromeRpc call relays as result.
        RPC_ANSWERS.put("queryRecommendByWidget", "{\"items\":[]}");
        bridge.aromeRpc("{\"operationType\":\"queryRecommendByWidget\",\"requestData\":\"{}\"}", script);
        bridge.aromeRpc("", script);
        AromeServiceApp.answer(TestHost.JSAPI, recordAndReply("name", "params"));
        bridge.call("getVolume", "{\"x\":1}", script);
        bridge.call("", "{}", script);
        AromeServiceApp.answer(TestHost.GET_USER_INFO, recordAndReply());
        bridge.aromeGetUserInfo(script);
        AromeServiceApp.answer(1010, recordAndReply("spmName", "spmExtInfo", "isExposure"));
        bridge.aromeReportCardSpm("card.click", "{}", true, script);
        // Reply 0 wraps the RPC answer as a result string, and reply 1 is the refusal for empty
        // params.
        TestHost.assertJson("{\"success\":true,\"result\":\"{\\\"items\\\":[]}\"}", replies.get(0));
        TestHost.assertJson("{\"success\":false,\"result\":\"rpc params is empty\"}", replies.get(1));
        // Reply 2 relays the JSAPI answer's message unchanged. Reply 3 is a call with an empty
        // name, which sends no request.
        TestHost.assertJson("{\"result\":{\"userId\":\"u9\"},\"done\":true}", replies.get(2));
        assertEquals("{\"success\":false}", replies.get(3));
        // getUserInfo replies with only the inner result object. The card SPM call wraps success,
        // code and message.
        assertEquals("{\"userId\":\"u9\"}", replies.get(4));
        TestHost.assertJson("{\"success\":true,\"code\":0,\"message\":\"{\\\"result\\\":{\\\"userId\\\":\\\"u9\\\"},\\\"done\\\":true}\"}",
                replies.get(5));
        // The empty middle entry is getUserInfo's request, recorded with no keys. The empty-name
        // call is absent because it never reached the service.
        assertEquals("[name=getVolume params={\"x\":1}, , spmName=card.click spmExtInfo={} isExposure=true]", requests.toString());

        // A failing JSAPI answer gives success false. A failing user-info answer with an empty
        // message still replies, with userId "".
        AromeServiceApp.answer(TestHost.JSAPI, params -> AromeServiceApp.reply(false, 1, null));
        bridge.call("getVolume", "{}", script);
        AromeServiceApp.answer(TestHost.GET_USER_INFO, params -> AromeServiceApp.reply(false, 1, ""));
        bridge.aromeGetUserInfo(script);
        assertEquals("[{\"success\":false}, {\"userId\":\"\"}]", replies.subList(6, 8).toString());
    }

    @Test
    public void launchAppBySchemeOrByAppId() {
        // Request type 1009. When schemeInfo is given it is sent with mUserIdentity renamed to
        // userIdentity, and appId and page are sent as null. Otherwise appId and page are sent.
        AromeServiceApp.answer(1009, recordAndReply("schemeInfo", "userIdentity", "appId", "page"));
        bridge.aromeProactiveLaunchApp("{\"schemeInfo\":\"app://x\",\"mUserIdentity\":\"me\",\"appId\":\"a1\"}", script);
        bridge.aromeProactiveLaunchApp("{\"appId\":\"a1\",\"page\":\"p\"}", script);
        // Neither schemeInfo nor appId, and then empty params, are refused with no request sent,
        // so only two requests are recorded.
        bridge.aromeProactiveLaunchApp("{\"page\":\"p\"}", script);
        bridge.aromeProactiveLaunchApp("", script);
        assertEquals("[schemeInfo=app://x userIdentity=me appId=null page=null, "
                + "schemeInfo=null userIdentity=null appId=a1 page=p]", requests.toString());
        assertTrue(replies.get(2).contains("schemeInfo or appId is required"));
        assertTrue(replies.get(3).contains("params is empty"));
    }

    @Test
    public void chatEventSpecToastAndSpmMethods() {
        List<String> chats = new ArrayList<>();
        // Records the options each chat request carries so the query below can be checked.
        AromeServiceApp.answer(TestHost.CHAT, params -> {
            chats.add(params.getString("options"));
            return AromeServiceApp.reply(true, 0, "{\"sessionId\":\"s\",\"chatList\":[]}");
        });
        // A query event becomes a chat request whose reqNo starts with productId and deviceId
        // joined by "_". Without eventType the call answers success false.
        bridge.aromeChatEvent("{\"eventType\":\"query\",\"eventData\":\"{\\\"query\\\":\\\"hi\\\"}\"}", script);
        bridge.aromeChatEvent("{\"eventData\":\"{}\"}", script);
        TestHost.assertJson("{\"success\":true,\"result\":\"success\"}", replies.get(0));
        assertEquals("{\"success\":false}", replies.get(1));
        JSONObject query = JSONObject.parseObject(chats.get(0));
        assertTrue(query.getString("reqNo").startsWith("2021_device-1_"));
        assertEquals(AromeChatImpl.sSessionId, query.getString("sessionId"));

        // The spec is stored as given. An empty string replaces it with "" instead of being
        // refused.
        bridge.aromeSetSpec("{\"mode\":\"drive\"}", script);
        assertEquals("{\"mode\":\"drive\"}", AromeSpecManager.getInstance().getSpecJson());
        bridge.aromeSetSpec("", script);
        assertEquals("", AromeSpecManager.getInstance().getSpecJson());

        bridge.showToast("Saved", script);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bridge.showToast("", script);
        // Replies 2 to 5 are the two spec calls, the shown toast and the refused empty toast.
        assertEquals("[{\"success\":true}, {\"success\":true}, {\"success\":true}, {\"success\":false}]", replies.subList(2, 6).toString());

        // Only one of these two reports answers the script, so the reply count goes from 6 to 7.
        // The valid one reaches TestHost with its extInfo.
        bridge.aromeReportSpm("seed.card", "clicked", "{\"k\":1}", script);
        bridge.aromeReportSpm("", "clicked", "{}", script);
        assertEquals(1, TestHost.report("seed.card").getIntValue("k"));
        assertEquals(7, replies.size());

        // A null script callback is allowed. The toast is still shown and the report still made.
        bridge.showToast("Again", null);
        assertEquals("Again", ShadowToast.getTextOfLatestToast());
        bridge.aromeReportSpm("seed.quiet", "clicked", "{\"k\":2}", null);
        assertEquals(2, TestHost.report("seed.quiet").getIntValue("k"));
    }

    @Test
    public void destroyWidgetFromTheCard() {
        List<String> events = new ArrayList<>();
        RPC_ANSWERS.put("getWidgetPackage", TestHost.widgetPackage("1"));
        TestHost.load(601, events);
        bridge.aromeDestroyWidget("{\"widgetId\":601}", script);
        bridge.aromeDestroyWidget(null, script);
        // Destroying is asynchronous. Once "destroy" is seen the engine no longer holds a card for
        // 601.
        await(() -> events.contains("destroy"));
        assertNull(TestHost.card(601));
        assertEquals(2, replies.size());
    }

    @Test
    public void imageHandlerLoadsAFileAndFailsForAMissingOne() throws Exception {
        // Writes a real 4 by 3 PNG to the app cache dir so the handler decodes an actual file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dot.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        ICKImageHandler handler = TestHost.engine().getConfig().getImageLoaderHandler();
        final List<Object> results = new ArrayList<>();
        ICKImageHandler.LoadImageListener listener = new ICKImageHandler.LoadImageListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                results.add(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception exception) {
                results.add(exception);
            }
        };
        // Loads finish asynchronously, so each is awaited by result count: first a 4-pixel-wide
        // bitmap, then an exception for the missing file.
        handler.loadImage(file.getAbsolutePath(), 4, 3, null, listener);
        await(() -> results.size() == 1);
        handler.loadImage(new File(file.getParent(), "missing.png").getAbsolutePath(), 4, 3, null, listener);
        await(() -> results.size() == 2);
        assertEquals(4, ((Bitmap) results.get(0)).getWidth());
        assertTrue(results.get(1) instanceof Exception);
    }

    @Test
    public void spmMonitorRecordsStagesAndReportsThem() {
        // onStage keeps each stage's time where the static getTimestamp can read it. An unrecorded
        // stage gives 0, and onEnd reports the stages under AROME_EXT_WIDGET_PERFORMANCE.
        SpmMonitorAdapter monitor = new SpmMonitorAdapter("widget");
        monitor.onStage("firstFrame", 120L);
        assertEquals(120L, SpmMonitorAdapter.getTimestamp("firstFrame"));
        assertEquals(0L, SpmMonitorAdapter.getTimestamp("never"));
        monitor.onEnd();
        assertEquals(120L, TestHost.report("AROME_EXT_WIDGET_PERFORMANCE").getLongValue("firstFrame"));
    }
}
