/*
 * Runs each job through PoputarActivity or its helper against the library stubs. It then checks
 * what reaches Unity or, where a job sends Unity nothing, what was logged. Host.start resets the
 * helpers and the Unity record first, and tests that loop clear that record between rounds.
 * Answers arrive in one of three ways: at once from a stub, after the main looper is idled, or as
 * an activity result handed back through ShadowActivity.
 */
package com.gt.poputar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gt.poputar.Host;
import com.gt.poputar.PoputarActivity;
import com.xiaomi.mimc.MIMCServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Payment, sign-in, messaging and diagnosis jobs, run through the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaySignInMessagingTest {

    /** What Unity received through the given method. */
    private static List<String> sent(String method) {
        // Each line is "object method message", so field 1 is the method; a line with no space
        // would throw here.
        return Host.sent().stream().filter(l -> l.split(" ")[1].equals(method)).collect(Collectors.toList());
    }

    private static boolean logged(String tag, String message) {
        // ShadowLog keeps each android.util.Log call by tag, so a log line can stand in as
        // evidence where a job sends Unity nothing.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void googlePayEndsUnpaid() {
        PoputarActivity a = Host.start();
        a.pay("coin100");
        // The billing stub connects at once and ends every flow with USER_CANCELED and no
        // purchases, so no GooglePayResult may follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("GooglePayResult").isEmpty());
    }

    @Test
    public void googlePayResultIsSignatureAndJsonOfPurchasedOnly() throws Exception {
        Host.start();
        // The purchases are built directly and handed to the listener, without going through a
        // billing flow.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coin100\",\"purchaseToken\":\"t&1\",\"purchaseState\":1}";
        Purchase bought = new Purchase(json, "c2ln");
        Purchase pending = new Purchase("{\"productId\":\"coin5\",\"purchaseState\":2}", "x");
        GooglePayHelper.getHelper().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Arrays.asList(bought, pending));
        // Only the purchased item is reported: its signature, then "&", then its JSON unchanged,
        // including the "&" inside the token. The pending purchase is dropped.
        assertEquals(Collections.singletonList("Game GooglePayResult c2ln&" + json), sent("GooglePayResult"));

        // A purchase list that comes with a non-OK code is ignored.
        Host.sent().clear();
        // An ERROR code must report nothing, even when it comes with a purchase list.
        GooglePayHelper.getHelper().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR),
                Collections.singletonList(bought));
        assertTrue(sent("GooglePayResult").isEmpty());
    }

    @Test
    public void aliPayReportsUserCancel() throws Exception {
        Host.start();
        AliPayHelper.aliPay("out_trade_no=1&total_amount=0.01");
        // The PayTask stub answers 6001. The loop sleeps and idles up to 500 times (about 5 s), so
        // the answer has time to come from another thread and then be posted to the main looper.
        for (int i = 0; i < 500 && sent("payresult").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("PoputarActivity payresult 6001"), sent("payresult"));
    }

    @Test
    public void unionPayStartsPaymentAndMapsPayResult() {
        PoputarActivity a = Host.start();
        ShadowActivity shadow = shadowOf(a);
        // Each pair maps a pay_result extra to the code Unity must receive; null means that value
        // sends nothing.
        String[][] cases = {{"cancel", "0"}, {"success", "1"}, {"fail", "-1"}, {"unknown", null}};
        for (String[] c : cases) {
            Host.sent().clear();
            UnionPayHelper.unionPay("TN42", "01");
            // unionPay starts an activity for result, and receiveResult hands its reply back to
            // PoputarActivity's onActivityResult.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", c[0]));
            assertEquals(c[1] == null ? Collections.emptyList()
                    : Collections.singletonList("PoputarActivity payresult " + c[1]), sent("payresult"));
        }
    }

    @Test
    public void facebookLoginAnswersCancelAndLogoutReportsTrue() {
        PoputarActivity a = Host.start();
        ShadowActivity shadow = shadowOf(a);
        a.FBLogin();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // A result without data, as Android hands it, passes UnionPayHelper and reaches the Facebook callbacks.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The cancel shows up only in the log; no login result goes to Unity.
        assertTrue(logged("musiccp_android_log_java:FBHelper", "onCancel"));
        assertTrue(sent("OnFacebookLoginResult").isEmpty());

        a.FBLogout();
        assertEquals(Collections.singletonList("Game OnFacebookLogoutResult true"), sent("OnFacebookLogoutResult"));
    }

    /**
     * The handler InitMIMC registers sends Unity each message's fields, payload in Base64; logout ends it.
     * A second InitMIMC (a new token) ends the first user, so each message arrives once.
     */
    @Test
    public void mimcMessagesReachUnityAsFieldsWithBase64Payload() {
        PoputarActivity a = Host.start();
        assertTrue(a.InitMIMC(1, "alice", "old", "tag"));
        assertTrue(a.InitMIMC(1, "alice", "token", "tag"));
        byte[] hi = "hi".getBytes();
        MIMCServer.deliver("bob", "phone", "alice", "TEXT", hi);
        MIMCServer.deliverGroup("bob", "phone", 42, "TEXT", hi);
        // Personal and group messages both use methods that start with mimchandle.
        List<String> lines = Host.sent().stream().filter(l -> l.contains(" mimchandle")).collect(Collectors.toList());
        assertEquals(2, lines.size());
        // Fields are joined by "@&@", and values that vary are matched with \d+; the line itself
        // serves as the failure message.
        assertTrue(lines.get(0), lines.get(0).matches(
                "Game mimchandleMessage p\\d+@&@\\d+@&@alice@&@tag@&@TEXT@&@\\d+@&@bob@&@phone@&@aGk="));
        assertTrue(lines.get(1), lines.get(1).matches(
                "Game mimchandleGroupMessage p\\d+@&@\\d+@&@TEXT@&@\\d+@&@bob@&@phone@&@42@&@aGk="));
        assertTrue(a.LogoutMIMC());
    }

    @Test
    public void diagnosisStartsForProjectAndEndpoint() {
        PoputarActivity a = Host.start();
        // The arguments are secret, endpoint and project. The SLS stub logs this line only when
        // network diagnosis is enabled, naming the credentials' project and endpoint.
        a.startDiagnosis("secret", "sls.example.com", "diag-project");
        assertTrue(logged("SLSAndroid",
                "network diagnosis on for project diag-project at endpoint sls.example.com"));
    }
}
