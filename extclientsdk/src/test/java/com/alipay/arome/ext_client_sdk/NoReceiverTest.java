/*
 * Inits the SDK with a null init callback and a null receiver, so no MessageRecevier can supply a
 * location. It checks that a chat request still goes out and its reply comes back. The CHAT
 * handler answers every request with session s1 and an empty chatList. The parsed response should
 * carry that session id.
 */
package com.alipay.arome.ext_client_sdk;

import static org.junit.Assert.assertEquals;

import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.ext_client_api.data.InitBundle;
import com.alipay.arome.ext_client_sdk.chat.ChatOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app that inits without a message receiver, in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NoReceiverTest {

    @Test
    public void chatWithoutLocationsStillGoesOut() {
        // Same InitBundle values as TestHost.init, but with neither callback given.
        AromeExtApi.init(RuntimeEnvironment.getApplication(), new InitBundle("host-app", 2021L, "device-1", "sign"), null, null);
        AromeServiceApp.answer(TestHost.CHAT, params -> AromeServiceApp.reply(true, 0, "{\"sessionId\":\"s1\",\"chatList\":[]}"));
        ChatOptions options = new ChatOptions();
        options.sessionId = "s1";
        options.query = "hi";
        List<AromeChatResponse> responses = new ArrayList<>();
        AromeChatApi.chat(options, responses::add);
        assertEquals("s1", responses.get(0).sessionId);
    }
}
