/* Stand-in for Xiaomi MIMC's MIMCOnlineMessageAck: only named by the message handler. */
package com.xiaomi.mimc;

public class MIMCOnlineMessageAck {
}
