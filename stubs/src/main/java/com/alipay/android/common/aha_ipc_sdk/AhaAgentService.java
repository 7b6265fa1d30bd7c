// Plain stand-in of the AHA agent streaming service in the Arome app (a host program that can't be
// had here): keeps what it was sent and answers with the replies or the error the example or a
// test sets.
package com.alipay.android.common.aha_ipc_sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AhaAgentService {

    /**
     * The streamed replies that one sent string gets.
     */
    public interface Agent {
        List<String> reply(String request);
    }

    static final class Reply {
        List<String> data;
        int errorCode;
        String errorMessage;
    }

    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static volatile Agent sAgent;
    private static volatile int sErrorCode = -1;
    private static volatile String sErrorMessage = "agent service not available";

    private AhaAgentService() {
    }

    public static void answer(Agent agent) {
        sAgent = agent;
    }

    /**
     * Every request fails with this error until answer is called again.
     */
    public static void fail(int errorCode, String errorMessage) {
        sAgent = null;
        sErrorCode = errorCode;
        sErrorMessage = errorMessage;
    }

    /**
     * What the agent was sent, oldest first.
     */
    public static List<String> received() {
        return RECEIVED;
    }

    static Reply receive(String data) {
        RECEIVED.add(data);
        Reply reply = new Reply();
        Agent agent = sAgent;
        if (agent != null) {
            reply.data = agent.reply(data);
        } else {
            reply.errorCode = sErrorCode;
            reply.errorMessage = sErrorMessage;
        }
        return reply;
    }
}
