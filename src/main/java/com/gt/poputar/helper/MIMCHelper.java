/*
 * Connects one user to the MIMC messaging service and passes received single and group chat
 * messages to Unity's "Game" object as delimited strings. InitMIMC routes SDK logging to Logcat,
 * replaces any earlier user, registers a fixed-token fetcher, the message handler and a status
 * listener, and then logs in. Incoming batches go to MessageHandler, which turns each packet into
 * one "@&@"-separated string with a Base64 payload and sends one Unity message per packet.
 * LogoutMIMC ends the session and must only follow InitMIMC, because it uses the stored user.
 */
package com.gt.poputar.helper;

import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.mimc.MIMCGroupMessage;
import com.xiaomi.mimc.MIMCMessage;
import com.xiaomi.mimc.MIMCMessageHandler;
import com.xiaomi.mimc.MIMCOnlineMessageAck;
import com.xiaomi.mimc.MIMCOnlineStatusListener;
import com.xiaomi.mimc.MIMCServerAck;
import com.xiaomi.mimc.MIMCTokenFetcher;
import com.xiaomi.mimc.MIMCUser;
import com.xiaomi.mimc.common.MIMCConstant;
import com.xiaomi.msg.logger.Logger;
import com.xiaomi.msg.logger.MIMCLog;

import java.util.List;

public class MIMCHelper {
    /**
     * Created on the first getHelper call; the private constructor leaves getHelper as the only
     * way to get an instance.
     */
    private static MIMCHelper helper;

    private MIMCHelper (){

    }
    public static MIMCHelper getHelper() {
        if(helper == null){
            helper = new MIMCHelper();
        }
        return helper;
    }

    /**
     * Current MIMC user; null until InitMIMC runs, and replaced on each later call.
     */
    MIMCUser user;

    /**
     * Each call replaces the global MIMC logger and the stored user; a user created earlier is
     * logged out and destroyed first. Returns whatever user.login() returns.
     */
    public boolean InitMIMC(long appId,String appAccount,String accessToken, String ResourceTag) {
        // 将 MIMC 日志输出到 Logcat
        MIMCLog.setLogger(new Logger() {
            @Override
            public void d(String tag, String message) {
                // Each level adds the app's log prefix to the SDK's tag; for example, a tag "Conn"
                // is logged as "musiccp_android_log_java:Conn".
                Log.d("musiccp_android_log_java:"+tag,message);
            }

            @Override
            public void d(String tag, String message, Throwable tr) {
                Log.d("musiccp_android_log_java:"+tag,message,tr);

            }

            @Override
            public void i(String tag, String message) {
                Log.i("musiccp_android_log_java:"+tag,message);

            }

            @Override
            public void i(String tag, String message, Throwable tr) {
                Log.i("musiccp_android_log_java:"+tag,message,tr);

            }

            @Override
            public void w(String tag, String message) {
                Log.w("musiccp_android_log_java:"+tag,message);

            }

            @Override
            public void w(String tag, String message, Throwable tr) {
                Log.w("musiccp_android_log_java:"+tag,message,tr);

            }

            @Override
            public void e(String tag, String message) {
                Log.e("musiccp_android_log_java:"+tag,message);

            }

            @Override
            public void e(String tag, String message, Throwable tr) {
                Log.e("musiccp_android_log_java:"+tag,message,tr);

            }
        });
        // 设置日志打印等级
        MIMCLog.setLogPrintLevel(3);
        // Keeps this helper from holding two live users at once.
        if (user != null) {
            user.logout();
            user.destroy();
        }
        // The new user is not logged in until the login call at the end of this method.
        user = MIMCUser.newInstance(appId, appAccount, ResourceTag);

        // 注册 tokenFetcher, MIMC 通过TokenFetcher 来获取用户当前的token
        TokenFetcher tokenFetcher = new TokenFetcher(accessToken);
        // The fetcher always returns the accessToken given to InitMIMC and never renews it, so
        // using a new token takes another InitMIMC call.
        user.registerTokenFetcher(tokenFetcher);

        // 注册消息处理器MIMCMessageHandler
        user.registerMessageHandler(new MessageHandler());
        user.registerOnlineStatusListener(new OnlineStatusListener());
        // All handlers and the listener are registered before login is attempted.
        return user.login();
    }

    public boolean LogoutMIMC() {
        // Requires a prior InitMIMC, because user is used directly. When logout returns false, the
        // user is not destroyed, and a later InitMIMC will still log it out and destroy it.
        boolean result = user.logout();
        if (result){
            user.destroy();
        }
        return result;
    }


    /**
     * TokenFetcher 用于为 MIMC SDK 提供 Token
     */
    class TokenFetcher implements MIMCTokenFetcher {
        /**
         * Holds the token passed to the constructor.
         */
        String token = "";

        public TokenFetcher(String _token){
            token = _token;
        }
        /**
         * 返回创建时传入的 Token
         */
        @Override
        public String fetchToken() {
                // Returns the same token on every call.
                return token;
        }
    }

    /**
     * MessageHandler 用于处理 MIMC 发送的单聊和群聊消息
     */
    class MessageHandler implements MIMCMessageHandler {
        /**
         * Field separator; a Base64 payload can't contain it, because Base64 uses only letters,
         * digits, '+', '/' and '='.
         */
        String split = "@&@";
        /**
         * 收到单聊消息的回调
         */
        @Override
        public boolean handleMessage(List<MIMCMessage> packets) {
            // Reads the first packet for this log line, so the list is expected to be non-empty.
            Log.i("musiccp_android_log_java:MIMC","handleMessage" + packets.get(0).getSequence());
            for (int i = 0; i < packets.size(); i++) {
                MIMCMessage msg = packets.get(i);
                // Example: packetId "p1", sequence 5, toAccount "a", toResource "r1", bizType "t",
                // timestamp 1000, fromAccount "b", fromResource "r2" and payload bytes "hi"
                // produce "p1@&@5@&@a@&@r1@&@t@&@1000@&@b@&@r2@&@aGk=".
                String msgInfo = "";
                msgInfo += (msg.getPacketId()+split);
                msgInfo += (msg.getSequence()+split);
                msgInfo += (msg.getToAccount()+split);
                msgInfo += (msg.getToResource()+split);
                msgInfo += (msg.getBizType()+split);
                msgInfo += (msg.getTimestamp()+split);
                msgInfo += (msg.getFromAccount()+split);
                msgInfo += (msg.getFromResource()+split);
                // NO_WRAP keeps the encoded payload on one line with no trailing newline.
                msgInfo += (Base64.encodeToString(msg.getPayload(), Base64.NO_WRAP));

                // Sends one Unity message per packet, in list order.
                UnityPlayer.UnitySendMessage("Game","mimchandleMessage", msgInfo);
            }
            // Returns true once every packet in the batch has been forwarded.
            return true;
        }

        /**
         * 收到群聊消息的回调
         */
        @Override
        public boolean handleGroupMessage(List<MIMCGroupMessage> packets) {
            Log.i("musiccp_android_log_java:MIMC","handleGroupMessage" + packets.get(0).getSequence());
            for (int i = 0; i < packets.size(); i++) {
                MIMCGroupMessage msg = packets.get(i);
                // The group format has eight fields: packetId, sequence, bizType, timestamp,
                // fromAccount, fromResource, topicId and the Base64 payload. It has no recipient
                // fields, and the topic id comes just before the payload.
                String msgInfo = "";
                msgInfo += (msg.getPacketId()+split);
                msgInfo += (msg.getSequence()+split);
                msgInfo += (msg.getBizType()+split);
                msgInfo += (msg.getTimestamp()+split);
                msgInfo += (msg.getFromAccount()+split);
                msgInfo += (msg.getFromResource()+split);
                msgInfo += (msg.getTopicId()+split);
                msgInfo += (Base64.encodeToString(msg.getPayload(), Base64.NO_WRAP));

                UnityPlayer.UnitySendMessage("Game","mimchandleGroupMessage", msgInfo);
            }
            return true;
        }

        /**
         * 收到不限量群消息的回调
         **/
        @Override
        public boolean handleUnlimitedGroupMessage(List<MIMCGroupMessage> packets) {
            // Unlimited group messages are not forwarded to Unity.
            return false;
        }

        /**
         * 收到在线消息的回调
         **/
        @Override
        public void handleOnlineMessage(MIMCMessage message) {
        }

        /**
         * 发消息超时的回调
         **/
        @Override
        public void handleSendMessageTimeout(MIMCMessage message) {
        }

        /**
         * 发群消息超时的回调
         **/
        @Override
        public void handleSendGroupMessageTimeout(MIMCGroupMessage packet) {
        }

        /**
         * 发不限量群消息超时的回调
         **/
        @Override
        public void handleSendUnlimitedGroupMessageTimeout(MIMCGroupMessage packet) {
        }

        /**
         * 收到服务器的应答消息
         **/
        @Override
        public void handleServerAck(MIMCServerAck serverAck) {
        }

        /**
         * 拉取消息通知的回调
         **/
        @Override
        public boolean onPullNotification(long topicId, long lastSequence) {
            // Returns false without pulling anything.
            return false;
        }

        /**
         * 在线消息应答的回调
         **/
        @Override
        public void handleOnlineMessageAck(MIMCOnlineMessageAck mimcOnlineMessageAck) {
        }
    }


    class OnlineStatusListener implements MIMCOnlineStatusListener {
        @Override
        public void statusChange(MIMCConstant.OnlineStatus status, String type, String reason, String desc) {
            // Only logs the new status; type, reason and desc are not used, and Unity is not
            // notified.
            Log.i("musiccp_android_log_java:MIMC", String.format("-----------Online------------ status:%s", status));
        }
    }
}
