/* Stand-in for Xiaomi MIMC's Logger (com.xiaomi.msg.logger): where MIMCLog writes. */
package com.xiaomi.msg.logger;

public interface Logger {
    void d(String tag, String message);

    void d(String tag, String message, Throwable tr);

    void i(String tag, String message);

    void i(String tag, String message, Throwable tr);

    void w(String tag, String message);

    void w(String tag, String message, Throwable tr);

    void e(String tag, String message);

    void e(String tag, String message, Throwable tr);
}
