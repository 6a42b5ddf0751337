/*
 * Starts a UnionPay payment on the app's activity and turns the returned intent into a numeric
 * code for PoputarActivity.payresult. No payment state is kept between the two steps. The caller
 * must pass the payment activity's result intent to onActivityResult.
 */
package com.gt.poputar.helper;

import android.content.Intent;
import android.util.Log;

import com.gt.poputar.PoputarActivity;
import com.unionpay.UPPayAssistEx;

//银联SDK调用类，负责调起支付界面获取返回结果
public class UnionPayHelper {
    public static UnionPayHelper helper;

    public static UnionPayHelper getHelper(){
        if( helper == null)
            helper = new UnionPayHelper();

        return helper;
    }
    private UnionPayHelper(){

    }

    public static void unionPay(String tn, String mode){
        Log.d( "musiccp_android_log_java:UnionPayHelper", "unionPay: orderInfo:"+ tn +"  mode:"+mode );
        UPPayAssistEx.startPay( PoputarActivity.getAppActivity(), null, null, tn, mode );
    }

    //获取支付结果，成功为1，失败为-1，取消为0
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are never examined; only the intent's "pay_result" extra
        // decides the outcome.
        if (data == null) {
            return;
        }
        String str = data.getExtras().getString("pay_result");
        if(str==null)
            return;
        // Matching ignores case, so "SUCCESS" also counts; any other value leaves payresult
        // uncalled.
        if (str.equalsIgnoreCase("success")) {
            Log.d( "musiccp_android_log_java:UnionPayHelper", "pay success" );
            PoputarActivity.payresult( 1 );
        }
        else if (str.equalsIgnoreCase("fail")) {
            Log.d( "musiccp_android_log_java:UnionPayHelper", "pay fail" );
            PoputarActivity.payresult( -1 );
        }
        else if (str.equalsIgnoreCase("cancel")) {
            Log.d( "musiccp_android_log_java:UnionPayHelper", "pay cancel" );
            PoputarActivity.payresult( 0 );
        }
    }
}
