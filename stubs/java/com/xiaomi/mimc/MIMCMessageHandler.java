/* Stand-in for Xiaomi MIMC's MIMCMessageHandler: what a MIMC user hands incoming traffic to. */
package com.xiaomi.mimc;

import java.util.List;

public interface MIMCMessageHandler {
    boolean handleMessage(List<MIMCMessage> packets);

    boolean handleGroupMessage(List<MIMCGroupMessage> packets);

    boolean handleUnlimitedGroupMessage(List<MIMCGroupMessage> packets);

    void handleOnlineMessage(MIMCMessage message);

    void handleSendMessageTimeout(MIMCMessage message);

    void handleSendGroupMessageTimeout(MIMCGroupMessage packet);

    void handleSendUnlimitedGroupMessageTimeout(MIMCGroupMessage packet);

    void handleServerAck(MIMCServerAck serverAck);

    boolean onPullNotification(long topicId, long lastSequence);

    void handleOnlineMessageAck(MIMCOnlineMessageAck onlineMessageAck);
}
