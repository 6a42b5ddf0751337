/* Stand-in for Xiaomi MIMC's MIMCConstant: the online states. */
package com.xiaomi.mimc.common;

public class MIMCConstant {
    public enum OnlineStatus { ONLINE, OFFLINE }
}
