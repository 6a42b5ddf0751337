/*
 * Receives WeChat payment results and forwards each error code to PoputarActivity.payresult. Like
 * the login entry activity, it creates and registers the shared WeChatHelper.wxapi when that is
 * still null, and it routes every incoming intent through handleIntent to onResp.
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
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WeChatHelper.wxapi == null) {
            WeChatHelper.wxapi = WXAPIFactory.createWXAPI(this, WeChatHelper.wxapp_id, false);
            WeChatHelper.wxapi.registerApp(WeChatHelper.wxapp_id);
        }
        WeChatHelper.wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeChatHelper.wxapi.handleIntent(intent, this);
    }

    /**
     * Incoming requests are ignored and do not finish the activity.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("musiccp_android_log_java:WXPayEntryActivity",
                "on weixin Pay Finish, errCode=" + resp.errCode + " errStr=" + resp.errStr + " openId=" + resp.openId);

        // Only pay responses are reported and end the activity; any other type leaves it open. The
        // raw errCode is passed unchanged, so success arrives as BaseResp.ErrCode.ERR_OK.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PoputarActivity.payresult(resp.errCode);
            finish();
        }
    }
}
