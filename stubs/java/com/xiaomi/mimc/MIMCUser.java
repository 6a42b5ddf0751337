/*
 * Stand-in for Xiaomi MIMC's MIMCUser: one account's session. Login goes online when the token
 * fetcher gives a token; messages arrive only as MIMCServer, the server's stand-in, delivers them.
 */
package com.xiaomi.mimc;

import com.xiaomi.mimc.common.MIMCConstant;
import com.xiaomi.msg.logger.MIMCLog;

public class MIMCUser {
    private static final String TAG = "MIMCUser";
    private final long appId;
    final String appAccount;
    final String resource;
    private MIMCTokenFetcher tokenFetcher;
    MIMCMessageHandler messageHandler;
    private MIMCOnlineStatusListener statusListener;
    private boolean online;

    private MIMCUser(long appId, String appAccount, String resource) {
        this.appId = appId;
        this.appAccount = appAccount;
        this.resource = resource;
    }

    public static MIMCUser newInstance(long appId, String appAccount, String resource) {
        return new MIMCUser(appId, appAccount, resource);
    }

    public void registerTokenFetcher(MIMCTokenFetcher fetcher) {
        tokenFetcher = fetcher;
    }

    public void registerMessageHandler(MIMCMessageHandler handler) {
        messageHandler = handler;
    }

    public void registerOnlineStatusListener(MIMCOnlineStatusListener listener) {
        statusListener = listener;
    }

    /** Goes online and returns true only if the token fetcher gives a non-empty token. */
    public boolean login() {
        String token = tokenFetcher == null ? null : tokenFetcher.fetchToken();
        if (token == null || token.isEmpty()) {
            MIMCLog.w(TAG, "login failed: no token for " + appId + "/" + appAccount + "/" + resource);
            return false;
        }
        setOnline(true, "login");
        return true;
    }

    /** Goes offline and returns true if the user was online. */
    public boolean logout() {
        if (!online) {
            return false;
        }
        setOnline(false, "logout");
        return true;
    }

    public void destroy() {
        tokenFetcher = null;
        messageHandler = null;
        statusListener = null;
    }

    private void setOnline(boolean on, String type) {
        online = on;
        MIMCServer.setOnline(this, on);
        MIMCLog.i(TAG, type + " " + appId + "/" + appAccount + "/" + resource);
        if (statusListener != null) {
            statusListener.statusChange(on ? MIMCConstant.OnlineStatus.ONLINE : MIMCConstant.OnlineStatus.OFFLINE, type, null, null);
        }
    }
}
