/*
 * Runs an Alipay payment on a worker thread and reports the SDK's result status to
 * PoputarActivity.payresult on the main thread. aliPay builds a PayTask for the app activity and
 * calls payV2 with the order string. It posts the returned map as message 1 to the singleton's
 * handler, which turns resultStatus into an int, or -1 when the key is absent. The singleton is
 * created lazily by whichever getHelper overload runs first.
 */
package com.gt.poputar.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.gt.poputar.PoputarActivity;

import java.util.Map;

public class AliPayHelper {
    public static AliPayHelper helper;
    private Activity activity;
    /**
     * Bound to the main looper, so payresult runs on the UI thread even though the message is sent
     * from the payment thread.
     */
    private Handler mAliHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map map = (Map)msg.obj;
                    String result = (String)map.get("result");
                    String resultStatus = (String)map.get("resultStatus");
                    Log.w("musiccp_android_log_java:alipay result", " result=" + result + " resultStatus=" + resultStatus);
                    if(resultStatus == null){
                        PoputarActivity.payresult(-1);
                    }else{
                        // parseInt throws NumberFormatException for a non-numeric status, and that
                        // exception is raised on the main thread.
                        PoputarActivity.payresult(Integer.parseInt(resultStatus));
                    }
                    break;
            }
        }
    };

    private AliPayHelper(){}

    private AliPayHelper(Activity activity){
        this.activity = activity;
    }

    public static AliPayHelper getHelper() {
        if(helper == null) {
            helper = new AliPayHelper();
        }
        return helper;
    }

    /**
     * Once an instance exists, the activity argument is ignored.
     */
    public static AliPayHelper getHelper(Activity activity){
        if(helper == null) {
            helper = new AliPayHelper(activity);
        }
        return helper;
    }

    public static void aliPay(String param){
        final String orderInfo = param;
        // PayTask.payV2 blocks, so it runs off the main thread and posts the result back
        Runnable alipayRunnable = new Runnable() {
            @Override
            public void run() {
                    PayTask alipay = new PayTask(PoputarActivity.getAppActivity());
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("musiccp_android_log_java:aliPay", result.toString());
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    // The no-argument getHelper creates the singleton if none exists yet, so a
                    // handler is always available here.
                    getHelper().mAliHandler.sendMessage(msg);
            }
        };
        new Thread(alipayRunnable).start();
    }
}
