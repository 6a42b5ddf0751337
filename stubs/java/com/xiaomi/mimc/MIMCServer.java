/*
 * Stand-in for the MIMC server, which Xiaomi's SDK reaches over the network: it knows the users
 * online and delivers messages to the handler each registered, numbering them as it goes. The
 * console's mimc word plays it.
 */
package com.xiaomi.mimc;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MIMCServer {
    private static final List<MIMCUser> online = new CopyOnWriteArrayList<>();
    private static long sequence;

    static void setOnline(MIMCUser user, boolean on) {
        online.remove(user);
        if (on) {
            online.add(user);
        }
    }

    /** Delivers payload to every online user of toAccount; returns how many got it. */
    public static int deliver(String fromAccount, String fromResource, String toAccount, String bizType, byte[] payload) {
        int n = 0;
        for (MIMCUser user : online) {
            if (user.appAccount.equals(toAccount) && user.messageHandler != null) {
                user.messageHandler.handleMessage(Collections.singletonList(new MIMCMessage("p" + ++sequence, sequence,
                        System.currentTimeMillis(), fromAccount, fromResource, toAccount, user.resource, payload, bizType)));
                n++;
            }
        }
        return n;
    }

    /**
     * Delivers payload as a message of group topicId to every online user (no memberships are kept
     * here); returns how many got it.
     */
    public static int deliverGroup(String fromAccount, String fromResource, long topicId, String bizType, byte[] payload) {
        int n = 0;
        for (MIMCUser user : online) {
            if (user.messageHandler != null) {
                user.messageHandler.handleGroupMessage(Collections.singletonList(new MIMCGroupMessage("p" + ++sequence,
                        sequence, System.currentTimeMillis(), fromAccount, fromResource, topicId, payload, bizType)));
                n++;
            }
        }
        return n;
    }
}
