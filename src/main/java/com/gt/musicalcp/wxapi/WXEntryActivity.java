/*
 * Receives WeChat SDK callbacks for login, sharing and messages opened from WeChat, then closes
 * itself. onCreate and onNewIntent pass each incoming intent to the shared WeChatHelper.wxapi,
 * whose handleIntent calls back onReq for requests and onResp for responses. Login results reach
 * the Unity object "Game" through OnWeChatLoginResult, share results are only logged, and a shown
 * message's messageExt is stored in PoputarActivity.messageExt.
 */
package com.gt.musicalcp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gt.poputar.PoputarActivity;
import com.gt.poputar.helper.WeChatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("musiccp_android_log_java:微信SDK2", "微信SDK2:初始化");
        super.onCreate(savedInstanceState);

        // The API object is shared static state, so it is created and registered here only if no
        // other code has done so; this lets the activity handle callbacks even when it opens with
        // wxapi still null.
        if (WeChatHelper.wxapi == null) {
            WeChatHelper.wxapi = WXAPIFactory.createWXAPI(this, WeChatHelper.wxapp_id, false);
            WeChatHelper.wxapi.registerApp(WeChatHelper.wxapp_id);
        }
        WeChatHelper.wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent instead of the one that
        // first created the instance.
        setIntent(intent);
        WeChatHelper.wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat opens the app from a shared message: its messageExt waits for getMessageExt, and
        // the activity closes as after a response, bringing the game's activity to the front.
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            PoputarActivity.messageExt = ((ShowMessageFromWX.Req) req).message.messageExt;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("musiccp_android_log_java:微信SDK", "微信SDK的回调_Resp:" + resp.errCode);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    // On success the auth code string itself is passed to Unity.
                    UnityPlayer.UnitySendMessage("Game", "OnWeChatLoginResult", ((SendAuth.Resp) resp).code);
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    Log.d("musiccp_android_log_java:微信SDK", "微信SDK的分享回调");
                    break;
            }
        } else {
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    // On failure the numeric errCode is sent as text through the same Unity
                    // method; for example, -2 arrives as "-2".
                    UnityPlayer.UnitySendMessage("Game", "OnWeChatLoginResult", "" + resp.errCode);
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    Log.d("musiccp_android_log_java:微信SDK", "微信SDK的分享失败");
                    break;
            }
        }
        // Every response ends the activity, including types neither switch handles.
        finish();
    }

}
