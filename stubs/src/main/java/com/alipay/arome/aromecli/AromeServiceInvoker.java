// Replacement of the Arome service client library (outside code): sends requests to the service
// app (here the stand-in AromeServiceApp) and keeps the remote callbacks that its pushes reach.
package com.alipay.arome.aromecli;

import com.alipay.arome.aromecli.requst.AromeRequest;
import com.alipay.arome.aromecli.response.AromeResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AromeServiceInvoker {

    private static final Map<String, AromeServiceTask.Callback<String>> REMOTE_CALLBACKS = new ConcurrentHashMap<>();

    /**
     * Hands the request's type and parameters to the service and gives its reply to the callback
     * as the response type the callback declares.
     */
    public static <T extends AromeResponse> void invoke(AromeRequest request, AromeServiceTask.Callback<T> callback) {
        AromeResponse reply = AromeServiceApp.handle(request.requestType(), request.requestParam());
        if (callback == null) {
            return;
        }
        T response = newResponse(callback);
        response.success = reply.success;
        response.code = reply.code;
        response.message = reply.message;
        callback.onCallback(response);
    }

    /**
     * One callback per key: a later registration replaces the earlier one.
     */
    public static void registerRemoteCallback(String key, AromeServiceTask.Callback<String> callback) {
        REMOTE_CALLBACKS.put(key, callback);
    }

    public static void unregisterRemoteCallback(String key, AromeServiceTask.Callback<String> callback) {
        REMOTE_CALLBACKS.remove(key);
    }

    /**
     * A push from the service; returns false when no callback is registered under the key.
     */
    static boolean deliver(String key, String message) {
        AromeServiceTask.Callback<String> callback = REMOTE_CALLBACKS.get(key);
        if (callback == null) {
            return false;
        }
        callback.onCallback(message);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends AromeResponse> T newResponse(AromeServiceTask.Callback<T> callback) {
        Class<?> type = AromeResponse.class;
        for (Type face : callback.getClass().getGenericInterfaces()) {
            if (face instanceof ParameterizedType
                    && ((ParameterizedType) face).getActualTypeArguments()[0] instanceof Class) {
                type = (Class<?>) ((ParameterizedType) face).getActualTypeArguments()[0];
            }
        }
        try {
            return (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type, e);
        }
    }
}
