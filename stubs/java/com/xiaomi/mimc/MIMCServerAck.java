/* Stand-in for Xiaomi MIMC's MIMCServerAck: only named by the message handler. */
package com.xiaomi.mimc;

public class MIMCServerAck {
}
