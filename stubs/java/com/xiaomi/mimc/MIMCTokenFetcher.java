/* Stand-in for Xiaomi MIMC's MIMCTokenFetcher: gives MIMCUser.login its token. */
package com.xiaomi.mimc;

public interface MIMCTokenFetcher {
    String fetchToken();
}
