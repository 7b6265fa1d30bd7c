/*
 * Tests AromeAhaApi under Robolectric. setUp initialises TestHost for device-1, answers user-info
 * with a logged-in user, and installs an AhaCallback that records every response and connection
 * event in lists. Each test then scripts AhaAgentService (answer or fail) and the service answers,
 * sends a request, and checks what the agent received, the response the callback got, and the
 * connection events. Streamed replies are awaited through TestHost.await. Refusals for a missing
 * Authorization or a failed login are read at once, so they reach the callback before
 * sendAhaRequest returns.
 */
package com.alipay.arome.ext_client_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.common.aha_ipc_sdk.AhaAgentService;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.ext_client_sdk.aha.AhaCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AhaApiTest {

    /**
     * The payload has no id or method. messageId m1 and contextId ctx1 end up as reqNo and
     * sessionId in the sent extInfo, and the text part becomes the query.
     */
    private static final String REQUEST = "{\"url\":\"https://agent.example/a2a\",\"meta\":{},"
            + "\"header\":{\"Authorization\":\"Bearer t\"},\"payload\":{\"params\":{"
            + "\"message\":{\"messageId\":\"m1\",\"contextId\":\"ctx1\",\"parts\":[{\"kind\":\"text\",\"text\":\"park nearby\"}]},"
            + "\"metadata\":{\"locationList\":[{\"latitude\":\"30.1\",\"longitude\":\"120.2\"}]}}}}";

    /** A streamed reply with a text part before the data part that carries a card. */
    private static final String TWO_PART_REPLY = "{\"response\":{\"id\":\"m1\",\"result\":{\"contextId\":\"ctx1\","
            + "\"kind\":\"artifact-update\",\"lastChunk\":true,\"status\":{\"state\":\"completed\"},\"artifact\":{\"parts\":["
            + "{\"kind\":\"text\",\"text\":\"Looking\"},"
            + "{\"kind\":\"data\",\"data\":{\"textData\":\"Two spots\",\"ttsData\":\"There are two spots\","
            + "\"cardArtifact\":{\"widgetId\":\"501\",\"developVersion\":\"3\",\"packageUrl\":\"https://cdn.example/p.zip\",\"md5\":\"p3\"},"
            + "\"cardData\":{\"scene\":\"parking\",\"data\":\"{\\\"data\\\":{\\\"spots\\\":2},\\\"extInfo\\\":{}}\"}}}]}}}}";

    /**
     * Filled by the callback from setUp. Tests read the last or first entry.
     */
    private final List<AromeChatResponse> responses = new ArrayList<>();
    /**
     * Records "connected" and "disconnected <code>" in the order they happen.
     */
    private final List<String> connection = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.init("device-1");
        loggedIn(true);
        AromeAhaApi.setAhaCallback(new AhaCallback() {
            @Override
            public void onResponse(AromeChatResponse response) {
                responses.add(response);
            }

            @Override
            public void onConnected() {
                connection.add("connected");
            }

            @Override
            public void onDisconnected(int code) {
                connection.add("disconnected " + code);
            }

            @Override
            public JSONObject getRequestParams() {
                return new JSONObject();
            }
        });
    }

    /**
     * The user-info answer's message holds "result" as JSON text, not a nested object, with
     * isLogin and userKey user-7.
     */
    private static void loggedIn(boolean isLogin) {
        String result = "{\"isLogin\":" + isLogin + ",\"userKey\":\"user-7\"}";
        JSONObject message = new JSONObject();
        message.put("result", result);
        AromeServiceApp.answer(TestHost.GET_USER_INFO, params -> AromeServiceApp.reply(true, 0, message.toJSONString()));
    }

    @Test
    public void requestGoesOutFilledInAndTheStreamedReplyBecomesAResponse() {
        // The agent replies with one chunk, TWO_PART_REPLY, for any request.
        AhaAgentService.answer(request -> Collections.singletonList(TWO_PART_REPLY));
        AromeAhaApi.sendAhaRequest(REQUEST);
        TestHost.await(() -> !responses.isEmpty());

        // The last request the agent received is the one just sent, after the SDK filled in
        // meta.appId with productId 2021.
        List<String> received = AhaAgentService.received();
        JSONObject sent = JSONObject.parseObject(received.get(received.size() - 1));
        assertEquals("2021", sent.getJSONObject("meta").getString("appId"));
        JSONObject header = sent.getJSONObject("header");
        assertEquals("user-7", header.getString("x-oagw-userid"));
        // The timestamp changes between runs, so the check is only that it is positive.
        assertTrue(header.getLongValue("x-oagw-timestamp") > 0);
        JSONObject extInfo = sent.getJSONObject("payload").getJSONObject("params").getJSONObject("metadata").getJSONObject("extInfo");
        // isNewSession is copied from the sent value so the comparison does not depend on it.
        // Every other extInfo field must match exactly.
        TestHost.assertJson("{\"reqNo\":\"m1\",\"sessionId\":\"ctx1\",\"productId\":\"2021\",\"deviceId\":\"device-1\","
                + "\"isNewSession\":" + extInfo.getBoolean("isNewSession") + ",\"isSessionEnd\":false,\"query\":\"park nearby\"}",
                extInfo.toJSONString());

        AromeChatResponse response = responses.get(responses.size() - 1);
        assertTrue(response.success);
        assertEquals("Two spots", response.textItem.text);
        assertEquals("There are two spots", response.ttsItem.tts);
        // The string widgetId "501" in cardArtifact becomes the long 501.
        assertEquals(501L, response.cardItemList.get(0).widgetId);
        // The raw reply kept in data has cardArtifact cut down to widgetId alone, as the assertion
        // below shows.
        JSONObject raw = JSONObject.parseObject(((AromeAhaResponse) response).data);
        JSONObject data = raw.getJSONObject("response").getJSONObject("result").getJSONObject("artifact")
                .getJSONArray("parts").getJSONObject(1).getJSONObject("data");
        assertEquals("{\"widgetId\":\"501\"}", data.getString("cardArtifact"));
        // A completed stream leaves the connection open, so exactly one event, and no disconnect,
        // is recorded.
        assertEquals("[connected]", connection.toString());
    }

    @Test
    public void requestWithoutAuthorizationIsRefused() {
        // Counts before sending, to prove the refused request never reached the agent.
        int sent = AhaAgentService.received().size();
        AromeAhaApi.sendAhaRequest(REQUEST.replace("\"Authorization\":\"Bearer t\"", "\"Other\":\"x\""));
        // The refusal arrives through onResponse with INVALID_PARAMETER before sendAhaRequest
        // returns, since nothing is awaited.
        assertEquals("INVALID_PARAMETER", responses.get(0).resultCode);
        assertEquals(sent, AhaAgentService.received().size());
    }

    @Test
    public void loggedOutUserWhoseLoginFailsGetsErrorLogout() {
        // Logged out, and the login answer fails with success false and code 1, so the request
        // ends in ERROR_LOGOUT.
        loggedIn(false);
        AromeServiceApp.answer(TestHost.LOGIN, params -> AromeServiceApp.reply(false, 1, "cancelled"));
        AromeAhaApi.sendAhaRequest(REQUEST);
        assertEquals("ERROR_LOGOUT", responses.get(0).resultCode);
    }

    @Test
    public void agentErrorIsReportedAsAResponseAndADisconnect() {
        // An agent failure with code 7 turns into both a response carrying code and message, and
        // onDisconnected(7) as the latest event.
        AhaAgentService.fail(7, "agent busy");
        AromeAhaApi.sendAhaRequest(REQUEST);
        TestHost.await(() -> !responses.isEmpty());
        assertEquals("7 agent busy", responses.get(0).resultCode + " " + responses.get(0).resultMsg);
        assertEquals("disconnected 7", connection.get(connection.size() - 1));
    }

    @Test
    public void queryEventBeforeAnAhaCallbackIsRefused() {
        // With the AHA callback cleared, a query event is answered through its own callback with
        // code 1 and "invalid eventData!".
        AromeAhaApi.setAhaCallback(null);
        List<String> got = new ArrayList<>();
        AHAServiceImpl.getInstance().aromeAhaEvent("query", "{\"query\":\"hi\"}", (code, message) -> got.add(code + " " + message));
        assertEquals("[1 invalid eventData!]", got.toString());
    }

    @Test
    public void disConnectTellsTheCallback() {
        // An empty list means the agent sends no chunks, so only the connection event happens
        // before the disconnect.
        AhaAgentService.answer(request -> Collections.<String>emptyList());
        AromeAhaApi.sendAhaRequest(REQUEST);
        TestHost.await(() -> connection.contains("connected"));
        AromeAhaApi.disConnect();
        // A host-initiated disconnect reports code 0 after the earlier "connected".
        assertEquals("[connected, disconnected 0]", connection.toString());
    }
}
