/*
 * Drives AromeChatApi against a faked service app. setUp installs a handler for TestHost.CHAT.
 * That handler logs each request as "chatType options" in requests and answers with the next
 * string queued in replies. Every AromeChatResponse the SDK delivers is appended to responses
 * through callback. Each test queues replies built with item, cardItem and reply, then calls chat,
 * chatResp, chatSync, stopChat or release. It then checks the parsed responses, the logged request
 * JSON, the receiver's MESSAGES and the JS calls made on cards. Replies must be queued before the
 * call, because the handler polls the queue only when the request arrives.
 */
package com.alipay.arome.ext_client_sdk;

import static com.alipay.arome.ext_client_sdk.TestHost.MESSAGES;
import static com.alipay.arome.ext_client_sdk.TestHost.await;
import static com.alipay.arome.ext_client_sdk.TestHost.calls;
import static com.alipay.arome.ext_client_sdk.TestHost.card;
import static com.alipay.arome.ext_client_sdk.TestHost.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.ext_client_sdk.chat.ChatCallback;
import com.alipay.arome.ext_client_sdk.chat.ChatOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatApiTest {

    /** The chat engine's replies, in order; each request records "chatType options". */
    private final LinkedList<String> replies = new LinkedList<>();
    /**
     * Tests drop the "chatType " prefix from an entry to parse the options JSON the SDK sent.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<AromeChatResponse> responses = new ArrayList<>();
    /**
     * Method reference, so responses hold the deliveries in call order and tests index them by
     * position.
     */
    private final ChatCallback callback = responses::add;
    /**
     * Widget status records from TestHost.load, such as "load 0 success" and "destroy".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Inits with device-1, which is why the generated reqNo checked below contains that device
        // id.
        TestHost.init("device-1");
        AromeServiceApp.answer(TestHost.CHAT, params -> {
            requests.add(params.getString("chatType") + " " + params.getString("options"));
            // poll gives null on an empty queue, and the handler then returns null instead of a
            // reply.
            String reply = replies.poll();
            return reply == null ? null : AromeServiceApp.reply(true, 0, reply);
        });
    }

    /**
     * Builds one chatList entry; hasNext true marks a partial streamed text. The text is inserted
     * without escaping, so it must not contain quotes.
     */
    private static String item(String type, String text, boolean hasNext) {
        return "{\"templateType\":\"" + type + "\",\"hasNext\":" + hasNext + ",\"templateData\":{\"text\":\"" + text + "\"}}";
    }

    /**
     * A CUBE entry whose widgetInfo carries the widget id; it becomes a cardItemList entry and a
     * card that TestHost.load can render.
     */
    private static String cardItem(long widgetId) {
        return "{\"templateType\":\"CUBE\",\"widgetInfo\":{\"widgetId\":" + widgetId
                + ",\"developVersion\":\"2\",\"packageUrl\":\"https://cdn.example/c.zip\",\"md5\":\"c2\"}}";
    }

    /**
     * Wraps the items into a reply body; the streaming test reuses one sessionId and reqNo pair
     * for both parts.
     */
    private static String reply(String session, String reqNo, String... items) {
        return "{\"sessionId\":\"" + session + "\",\"reqNo\":\"" + reqNo + "\",\"chatList\":[" + String.join(",", items) + "]}";
    }

    private static ChatOptions options(String session, String query) {
        ChatOptions options = new ChatOptions();
        options.sessionId = session;
        options.query = query;
        return options;
    }

    @Test
    public void chatTurnsTheChatListIntoTextTtsAndCards() {
        // One item of each kind: NATIVE fills textItem, TTS fills ttsItem and CUBE adds to
        // cardItemList.
        replies.add(reply("s1", "r1", item("NATIVE", "Sunny", false), item("TTS", "It is sunny", false), cardItem(401)));
        AromeChatApi.chat(options("s1", "weather?"), callback);
        AromeChatResponse response = responses.get(0);
        assertTrue(response.success);
        assertEquals("Sunny", response.textItem.text);
        assertEquals("It is sunny", response.ttsItem.tts);
        assertEquals(401L, response.cardItemList.get(0).widgetId);
        // The request was logged as "query <json>", so cutting the prefix leaves the options
        // object.
        JSONObject sent = JSONObject.parseObject(requests.get(0).substring("query ".length()));
        assertEquals("weather?", sent.getString("query"));
        // The SDK builds reqNo from 2021 and device-1, the values TestHost.init put in the
        // InitBundle.
        assertTrue(sent.getString("reqNo").startsWith("2021_device-1_"));
        // The location is RECEIVER.getCurrentLocation, sent as the first locationList entry.
        assertEquals(TestHost.LOCATION, sent.getJSONArray("locationList").getJSONObject(0));
    }

    @Test
    public void streamedTextGivesOnlyItsNewPart() {
        // The first chunk has hasNext true and text "Hello"; the second has the full "Hello
        // world". The second response should carry only " world", the text after the 5 characters
        // already given.
        replies.add(reply("s2", "r2", item("NATIVE", "Hello", true)));
        replies.add(reply("s2", "r2", item("NATIVE", "Hello world", false)));
        AromeChatApi.chat(options("s2", "hi"), callback);
        AromeChatApi.chat(options("s2", "hi"), callback);
        assertEquals("Hello", responses.get(0).textItem.text);
        assertEquals(" world", responses.get(1).textItem.text);
    }

    @Test
    public void emptySessionIdIsRefused() {
        // An empty sessionId is refused before any request: the callback gets INVALID_PARAMETER
        // and the CHAT handler never runs.
        AromeChatApi.chat(options("", "hi"), callback);
        assertEquals("INVALID_PARAMETER", responses.get(0).resultCode);
        assertFalse(responses.get(0).success);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void chatSyncPushesReachTheCallbackCardsAndReceiver() {
        // Registers for pushes under the key "chatSync"; the pushes below only arrive through that
        // registration.
        AromeChatApi.chatSync(callback);
        // A chat push gives its text to the callback and its CUBE item as card 402, which load
        // then renders.
        TestHost.push("chatSync", "chat", reply("s3", "r3", item("NATIVE", "Pushed", false), cardItem(402)));
        assertEquals("Pushed", responses.get(0).textItem.text);
        load(402, events);
        TestHost.assertLoaded(events);
        assertTrue(calls(card(402), "bizInfo").get(0).contains("\"bizContent\":{"));

        // remoteData is itself a JSON string. Its parsed reason object should reach card 402 as
        // bizError, and the callback should get resultCode E1 with code 1.
        JSONObject error = JSONObject.parseObject("{\"remoteType\":\"error\",\"remoteData\":\"{\\\"reason\\\":\\\"x\\\"}\",\"resultCode\":\"E1\"}");
        assertTrue(AromeServiceApp.push("chatSync", error.toJSONString()));
        assertEquals("[{\"reason\":\"x\"}]", calls(card(402), "bizError").toString());
        assertEquals("E1", responses.get(1).resultCode);
        assertEquals(1, responses.get(1).code);

        // Any other remoteType goes to the receiver under TestHost.CHAT (1004) with remoteData
        // unchanged.
        TestHost.push("chatSync", "tradePay", "{\"paid\":true}");
        assertEquals("1004 {\"paid\":true}", MESSAGES.get(MESSAGES.size() - 1));
    }

    @Test
    public void chatRespSendsTheContentAndParsesTheReply() {
        replies.add(reply("s4", "r4", item("NATIVE", "Got it", false)));
        // chatResp sends chatType "response" with the content wrapped as {"content": ...}, and the
        // reply is parsed as in chat.
        AromeChatApi.chatResp("yes", callback);
        assertEquals("response {\"content\":\"yes\"}", requests.get(0));
        assertEquals("Got it", responses.get(0).textItem.text);
    }

    @Test
    public void stopChatSendsTheStopEventAndClearsTheSpec() {
        // A spec is set first so that clearing it to "" is visible.
        AromeSpecManager.getInstance().setSpecJson("{\"mode\":\"drive\"}");
        AromeChatApi.stopChat("s5", "r5");
        // stopChat sends an "event" request: eventType is stop, and eventData is a JSON string
        // holding the sessionId and reqNo.
        JSONObject sent = JSONObject.parseObject(requests.get(0).substring("event ".length()));
        assertEquals("stop", sent.getString("eventType"));
        TestHost.assertJson("{\"sessionId\":\"s5\",\"reqNo\":\"r5\"}", sent.getString("eventData"));
        assertEquals("", AromeSpecManager.getInstance().getSpecJson());
    }

    @Test
    public void releaseDestroysTheChatsWidgets() {
        // The reply holds only card 403, so release has just that one chat widget to destroy.
        replies.add(reply("s6", "r6", cardItem(403)));
        AromeChatApi.chat(options("s6", "card"), callback);
        load(403, events);
        AromeChatApi.release();
        // Destruction is asynchronous, so await pumps the main looper until destroy is reported;
        // the card is then gone from the SDK's map.
        await(() -> events.contains("destroy"));
        assertNull(card(403));
    }
}
