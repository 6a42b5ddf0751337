/*
 * Stand-in for UnionPay's UPPayAssistEx (com.unionpay): starts UnionPay's payment activity for a
 * result. No UnionPay app is here; the host answers with a pay_result extra, as the app would.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    public static final String ACTION_PAY = "com.unionpay.uppay.PAY";
    public static final int REQUEST_CODE = 10;

    /** Starts the payment activity with the order number (tn) and mode (00 live, 01 test) as extras. */
    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(ACTION_PAY);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
