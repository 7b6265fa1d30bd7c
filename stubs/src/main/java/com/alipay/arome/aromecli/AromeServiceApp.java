// Plain stand-in of the Arome service app (a host program that can't be had here): login, the RPC
// gateway, the chat engine, native events and pushes are answered as the example or a test sets.
package com.alipay.arome.aromecli;

import android.os.Bundle;

import com.alipay.arome.aromecli.response.AromeResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AromeServiceApp {

    public static final String MSG_NOT_AVAILABLE = "service apk not installed or load account status error";

    /**
     * How the service answers one request type, from the request's parameters.
     */
    public interface Answer {
        AromeResponse answer(Bundle params);
    }

    private static final Map<Integer, Answer> ANSWERS = new ConcurrentHashMap<>();

    private AromeServiceApp() {
    }

    /**
     * Sets how requests of this type are answered; null leaves them unanswered.
     */
    public static void answer(int requestType, Answer answer) {
        if (answer == null) {
            ANSWERS.remove(requestType);
        } else {
            ANSWERS.put(requestType, answer);
        }
    }

    /**
     * Pushes a message to the callback registered under the key; false when there is none.
     */
    public static boolean push(String key, String message) {
        return AromeServiceInvoker.deliver(key, message);
    }

    public static AromeResponse reply(boolean success, int code, String message) {
        AromeResponse response = new AromeResponse();
        response.success = success;
        response.code = code;
        response.message = message;
        return response;
    }

    static AromeResponse handle(int requestType, Bundle params) {
        Answer answer = ANSWERS.get(requestType);
        AromeResponse response = answer == null ? null : answer.answer(params);
        return response != null ? response : reply(false, 1, MSG_NOT_AVAILABLE);
    }
}
