/* Stand-in for Xiaomi MIMC's MIMCMessage: one single-chat message. */
package com.xiaomi.mimc;

public class MIMCMessage {
    private final String packetId;
    private final long sequence;
    private final long timestamp;
    private final String fromAccount;
    private final String fromResource;
    private final String toAccount;
    private final String toResource;
    private final byte[] payload;
    private final String bizType;

    public MIMCMessage(String packetId, long sequence, long timestamp, String fromAccount, String fromResource,
                       String toAccount, String toResource, byte[] payload, String bizType) {
        this.packetId = packetId;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.fromAccount = fromAccount;
        this.fromResource = fromResource;
        this.toAccount = toAccount;
        this.toResource = toResource;
        this.payload = payload;
        this.bizType = bizType;
    }

    public String getPacketId() {
        return packetId;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getFromResource() {
        return fromResource;
    }

    public String getToAccount() {
        return toAccount;
    }

    public String getToResource() {
        return toResource;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getBizType() {
        return bizType;
    }
}
