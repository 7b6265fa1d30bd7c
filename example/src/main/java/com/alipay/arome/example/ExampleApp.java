/*
 * Runs the SDK through four steps in one JUnit test under Robolectric: init, loading a widget, a
 * chat query and an AHA agent request. Before each step that needs a reply, the test registers a
 * canned answer with AromeServiceApp.answer or AhaAgentService.answer, keyed by request type.
 * Replies come back on the main thread, so the test idles the Robolectric main looper until a
 * callback sets a flag held in a one-element array. main runs the class through JUnitCore, so it
 * works as a plain program and prints each step's outcome to stdout.
 */
package com.alipay.arome.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.common.aha_ipc_sdk.AhaAgentService;
import com.alipay.arome.aromecli.AromeServiceApp;
import com.alipay.arome.aromecli.requst.AromeGetUserInfoRequest;
import com.alipay.arome.ext_client_api.callback.MessageRecevier;
import com.alipay.arome.ext_client_api.callback.WidgetStatusCallback;
import com.alipay.arome.ext_client_api.data.InitBundle;
import com.alipay.arome.ext_client_sdk.AromeAhaApi;
import com.alipay.arome.ext_client_sdk.AromeAhaResponse;
import com.alipay.arome.ext_client_sdk.AromeChatApi;
import com.alipay.arome.ext_client_sdk.AromeChatResponse;
import com.alipay.arome.ext_client_sdk.AromeExtApi;
import com.alipay.arome.ext_client_sdk.LoadWidgetOptions;
import com.alipay.arome.ext_client_sdk.aha.AhaCallback;
import com.alipay.arome.ext_client_sdk.chat.ChatOptions;
import com.alipay.arome.ext_client_sdk.request.AromeExtRpcRequest;
import com.alipay.arome.ext_client_sdk.request.ChatRequest;
import com.alipay.mobile.antcube.CubeService;
import com.antfin.cube.antcrystal.api.CubeCard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * A host app that embeds the SDK, with Robolectric as its Android. main runs it; the service app
 * and the agent are the stand-ins from stubs/, answering as set here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Runs the test class without an IDE or Gradle test runner and prints each failure's stack
     * trace to stderr.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when every test passed, so a script can check the outcome through the
        // exit code.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs all four steps in one method because the later steps use the SDK after init in the same
     * run.
     */
    @Test
    public void run() {
        // 1. init
        AromeExtApi.init(RuntimeEnvironment.getApplication(), new InitBundle("example-host", 2021L, "device-42", "signature"),
                (code, result) -> System.out.println("1. init: " + code + " " + result),
                new MessageRecevier() {
                    // Prints messages the SDK pushes to the host, indented under the step 1 line.
                    @Override
                    public void onReceivedMessage(int messageType, String message) {
                        System.out.println("   receiver: " + messageType + " " + message);
                    }

                    // Gives the SDK a fixed host location as latitude and longitude strings.
                    @Override
                    public JSONObject getCurrentLocation() {
                        return JSONObject.parseObject("{\"latitude\":\"30.27\",\"longitude\":\"120.15\"}");
                    }
                });

        // 2. loadWidget: the service hands out the widget's package through the getWidgetPackage RPC
        AromeServiceApp.answer(new AromeExtRpcRequest().requestType(), params -> "getWidgetPackage".equals(params.getString("operationType"))
                ? AromeServiceApp.reply(true, 0, "{\"success\":true,\"widgetInfo\":{\"developVersion\":\"3\","
                + "\"packageUrl\":\"https://cdn.example/weather.zip\",\"md5\":\"9e107d9d372bb6826bd81d3542a419d6\"}}")
                : null);
        // Robolectric builds a set-up Activity so the widget view has a window, and box is the
        // container the card view must end up in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        activity.setContentView(box);
        // A one-element array lets the anonymous callback write a value the test thread reads.
        // Null means the load has not reported yet.
        final String[] status = new String[1];
        // The RPC answer registered above replies only when operationType is getWidgetPackage and
        // gives null for any other operation.
        AromeExtApi.loadWidget(activity, new LoadWidgetOptions.Builder().widgetId(1001L).widgetView(box).build(), new WidgetStatusCallback() {
            @Override
            public void onLoadWidget(int code, String msg) {
                // Stores "code msg", which the loop below waits for.
                status[0] = code + " " + msg;
            }

            // Destroy and close events are not needed in this run.
            @Override
            public void onDestroyWidget() {
            }

            @Override
            public void onCloseWidget() {
            }
        });
        // The load finishes asynchronously. Without idling the main looper the callback never runs
        // and status stays null.
        runMainLoopUntil(() -> status[0] != null);
        System.out.println("2. loadWidget: " + status[0]);
        // Takes the engine's first card, which is widget 1001's because no other widget is loaded
        // earlier in this run.
        CubeCard card = CubeService.instance().getEngine().getCards().get(0);
        // Prints true only when the box has exactly one child and that child is the card's bound
        // view.
        System.out.println("   card view in the FrameLayout: " + (box.getChildCount() == 1 && box.getChildAt(0) == card.getBindView()));
        System.out.println("   JS calls the card received: " + card.getJsCalls());

        // 3. chat: the chat engine answers with a text, a TTS and a card item
        AromeServiceApp.answer(new ChatRequest().requestType(), params -> AromeServiceApp.reply(true, 0,
                "{\"sessionId\":\"session-1\",\"reqNo\":\"" + JSONObject.parseObject(params.getString("options")).getString("reqNo")
                        + "\",\"chatList\":[{\"templateType\":\"NATIVE\",\"templateData\":{\"text\":\"Sunny, 24 degrees.\"}},"
                        + "{\"templateType\":\"TTS\",\"templateData\":{\"text\":\"It is sunny today.\"}},"
                        + "{\"templateType\":\"CUBE\",\"widgetInfo\":{\"widgetId\":1002,\"developVersion\":\"1\","
                        + "\"packageUrl\":\"https://cdn.example/forecast.zip\",\"md5\":\"e4d909c290d0fb1ca068ffaddf22cbd0\"}}]}"));
        // reqNo is not set here. The chat answer above reads whatever reqNo the sent options carry
        // and echoes it back.
        ChatOptions options = new ChatOptions();
        options.sessionId = "session-1";
        options.query = "What is the weather today?";
        // The answer carries a NATIVE text item, a TTS item and a CUBE item with widgetId 1002,
        // which this line prints.
        AromeChatApi.chat(options, response -> System.out.println("3. chat: text=" + response.textItem.text
                + ", tts=" + response.ttsItem.tts + ", card widgetIds=" + widgetIds(response)));

        // 4. AHA: a logged-in user, the agent replies with a streamed artifact
        AromeServiceApp.answer(new AromeGetUserInfoRequest().requestType(), params -> AromeServiceApp.reply(true, 0,
                "{\"result\":\"{\\\"isLogin\\\":true,\\\"userKey\\\":\\\"user-1\\\"}\"}"));
        // The agent replies with one chunk that echoes the payload id of the request it got
        // ("req-1" below). lastChunk true and state completed mark the end of the stream.
        AhaAgentService.answer(request -> Collections.singletonList("{\"response\":{\"id\":\""
                + JSONObject.parseObject(request).getJSONObject("payload").getString("id")
                + "\",\"result\":{\"contextId\":\"ctx-1\",\"kind\":\"artifact-update\",\"lastChunk\":true,"
                + "\"status\":{\"state\":\"completed\"},\"artifact\":{\"parts\":[{\"kind\":\"text\",\"text\":\"The nearest car park has 12 free spaces.\"}]}}}}"));
        // Set by onResponse. The wait below ends on it.
        final boolean[] answered = new boolean[1];
        AromeAhaApi.setAhaCallback(new AhaCallback() {
            @Override
            public void onResponse(AromeChatResponse response) {
                answered[0] = true;
                // data exists only on the AromeAhaResponse subtype, so the cast is needed to print
                // the raw reply.
                System.out.println("4. AHA response: success=" + response.success + ", text=" + response.textItem.text
                        + ", tts=" + response.ttsItem.tts + ", sessionId=" + response.sessionId
                        + ", data=" + ((AromeAhaResponse) response).data);
            }

            @Override
            public void onConnected() {
                System.out.println("   AHA connected");
            }

            @Override
            public void onDisconnected(int code) {
                System.out.println("   AHA disconnected " + code);
            }

            @Override
            public JSONObject getRequestParams() {
                // Adds no extra parameters to AHA requests.
                return new JSONObject();
            }
        });
        // The request carries the agent URL, an Authorization header and a payload whose id,
        // req-1, is what the agent answer echoes.
        AromeAhaApi.sendAhaRequest("{\"url\":\"https://agent.example/a2a\",\"meta\":{},"
                + "\"header\":{\"Authorization\":\"Bearer example-token\"},"
                + "\"payload\":{\"id\":\"req-1\",\"method\":\"message/stream\",\"params\":{"
                + "\"message\":{\"messageId\":\"req-1\",\"contextId\":\"ctx-1\",\"role\":\"user\","
                + "\"parts\":[{\"kind\":\"text\",\"text\":\"Find parking nearby\"}]},"
                + "\"metadata\":{\"locationList\":[{\"latitude\":\"30.27\",\"longitude\":\"120.15\"}]}}}}");
        // Waits on the main looper until the agent's reply has reached onResponse.
        runMainLoopUntil(() -> answered[0]);
        // Ends the agent connection. AhaApiTest shows disConnect reporting onDisconnected with
        // code 0.
        AromeAhaApi.disConnect();
    }

    /** The host's main loop: replies from the engine and the agent arrive on the main thread. */
    private static void runMainLoopUntil(BooleanSupplier done) {
        // Each idle runs every task posted to the main looper so far. Repeating covers tasks that
        // post further tasks. There is no sleep between checks.
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Joins the card widget ids with commas inside brackets: ids 1002 and 1003 give "[1002,1003]",
     * and an empty list gives "[]".
     */
    private static String widgetIds(AromeChatResponse response) {
        StringBuilder ids = new StringBuilder();
        for (AromeChatResponse.CardItem item : response.cardItemList) {
            // Writes a comma only before the second and later ids.
            ids.append(ids.length() == 0 ? "" : ",").append(item.widgetId);
        }
        return "[" + ids + "]";
    }
}
