/*
 * Wraps the WeChat open SDK for payment, login, web-page sharing, mini-program launch and QR-code
 * login, and sends the QR-login results to Unity. The app id, signature and API handle are static
 * and shared by all callers. InitWX or setWXAPPID must create wxapi before any pay, share, login
 * or mini-program call. The singleton also handles the QR-code OAuth callbacks: it writes the code
 * image to app storage, then passes its path, the scan notice and the final auth code to a Unity
 * object named "Game".
 */
package com.gt.poputar.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gt.poputar.PoputarActivity;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//微信SDK调用类，负责WeChat支付，分享等功能
public class WeChatHelper implements OAuthListener{
    public static WeChatHelper helper;
    public static IWXAPI wxapi;
    public static String wxapp_id = "YOUR_WECHAT_APP_ID";
    static String wxsignature = "YOUR_WECHAT_SIGNATURE";
    IDiffDevOAuth iDiffDevOAuth;
    private WeChatHelper(){

    }

    public static WeChatHelper getHelper(){
        if( helper == null){
            helper = new WeChatHelper();
        }

        return helper;
    }

    /**
     * Creates the API handle bound to wxapp_id and registers that id with WeChat; it also gets the
     * OAuth object that loadQRCode needs, so loadQRCode only works after this call.
     */
    public void InitWX( Context ctx ){
        Log.d( "musiccp_android_log_java:" + "微信SDK1", "微信SDK1:初始化" );
        wxapi =  WXAPIFactory.createWXAPI( ctx, wxapp_id );
        wxapi.registerApp( wxapp_id );        //注册到微信

        iDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
    }

    /**
     * The order fields are passed through as given; wxapp_id is added so the request carries the
     * registered app id.
     */
    public static void weixinPay( String partnerid , String prepayid , String packageValue , String noncestr , String timestamp , String sign){
        PayReq req = new PayReq();
        req.appId = wxapp_id;
        req.partnerId =partnerid;
        req.prepayId =prepayid;
        req.packageValue = packageValue;
        req.nonceStr=noncestr;
        req.timeStamp=timestamp;
        req.sign=sign;
        wxapi.sendReq(req);
    }

    public static void setWXAPPID(String appId, Context context)
    {
        // The same id returns early, so a repeat call doesn't register again; if wxapi doesn't
        // exist yet, it is created with a null id and then registered under the new one.
        if(appId.equals(wxapp_id))
            return;
        wxapp_id = appId;
        if(getHelper().wxapi==null)
            getHelper().wxapi =  WXAPIFactory.createWXAPI( context, null);
        getHelper().wxapi.registerApp( wxapp_id );
    }

    public static void setWXSignature(String signature)
    {
        // Writes the static field; going through getHelper() also creates the singleton if it is
        // absent.
        getHelper().wxsignature = signature;
    }

    public static String getWxapp_id() {
        return wxapp_id;
    }

    public static String getWxsignature() {
        return wxsignature;
    }

    public static boolean openMiniProgram(String chapter) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        // The chapter string is appended as the chapterId query value without any encoding.
        req.path = "pages/index/index?chapterId=" + chapter;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

        // Returns whether the SDK accepted the request, not whether the mini program opened.
        boolean bRet = getHelper().wxapi.sendReq(req);
        Log.d( "musiccp_android_log_java:" + "WeChatHelper", "open miniprogram is :" + bRet );
        return bRet;
    }

    //登录
    public void loadQRCode(String noncestr ,String strDevicestr) {
        // Removing listeners and stopping any running auth first keeps one QR session at a time
        // and sends callbacks only to this helper.
        iDiffDevOAuth.removeAllListeners();
        iDiffDevOAuth.stopAuth();

        // Asks for the snsapi_userinfo scope; results arrive through the three OAuthListener
        // callbacks below.
        iDiffDevOAuth.auth(wxapp_id, "snsapi_userinfo", strDevicestr, strDevicestr, noncestr, this);

    }

    @Override
    public void onAuthGotQrcode( String qrcodeImgPath, byte[] imgBuf) {
        // imgBuf holds the encoded QR image; it is decoded to a Bitmap and then re-encoded as JPEG
        // at quality 80.
        Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(imgBuf , 0, imgBuf.length);

        String path = PoputarActivity.sContext.getExternalFilesDir("").getPath();
        // The file name is fixed, so each new QR code overwrites the previous one in the app's
        // external files directory.
        File qrCodeFile = new File( path, "WeChatQrCode.jpg" );
        try{
            FileOutputStream out = new FileOutputStream(qrCodeFile);
            qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        // Unity receives the full file path built from the same directory and file name.
        UnityPlayer.UnitySendMessage("Game","OnAuthGotQrcode", path + "/WeChatQrCode.jpg");
    }

    @Override
    public void onQrcodeScanned() {
            UnityPlayer.UnitySendMessage("Game","OnQrcodeScanned", "scanned");
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
            // Sends the SDK error code and the auth code joined by "+", e.g. code 0 with auth code
            // "abc" gives "0+abc"; the Unity handler must split on that separator.
            UnityPlayer.UnitySendMessage("Game","OnAuthFinish", errCode.getCode() + "+" + authCode);
    }

    //微信登录相关
    public boolean isInstalled(){
        // Returns false until InitWX or setWXAPPID has created wxapi.
        if(WeChatHelper.wxapi != null)              //判断是否安装微信
            return WeChatHelper.wxapi.isWXAppInstalled();
        else
            return false;
    }

    public void login()
    {
        Log.d( "musiccp_android_log_java:" + "微信SDK", "微信SDK的登入" );
        SendAuth.Req req = new SendAuth.Req();                          //登录请求
        req.scope = "snsapi_userinfo";
        // state is a fixed string sent with the request; no login result comes back here, because
        // sendReq only sends the request.
        req.state = "wechat_sdk_login";
        WeChatHelper.wxapi.sendReq(req);
    }

    public void share(String url,String title,String desc,int flag )
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // No thumbnail data is attached to the shared page.
        msg.thumbData = null;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        // Flag 0 shares to a chat session and 1 to the timeline; any other flag leaves scene at
        // the request's default.
        switch(flag)
        {
            case 0:
            {
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            }
            case 1:
            {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            }
        }

        this.wxapi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, giving "webpage" followed by the
        // millis; a null type gives the millis alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
