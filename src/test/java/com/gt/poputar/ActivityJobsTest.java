/*
 * Calls PoputarActivity's platform jobs the way the game would, then checks the lines Host.sent()
 * recorded for Unity and the state the Robolectric shadows hold afterwards. Every test begins with
 * start(), which runs and discards the startup messages, so each sent(...) check sees only what
 * its job produced. Permission flows go out as requests and are answered by answer() through the
 * same result path Android uses. They then reach Unity as PermissionCall, WifiPermissionCall or
 * BLEHelper lines. Delayed work, such as the tip popup and the Wi-Fi name, is reached by idling
 * the main looper.
 */
package com.gt.poputar;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gt.musicalcp.wxapi.WXEntryActivity;
import com.gt.musicalcp.wxapi.WXPayEntryActivity;
import com.gt.popumusic.R;
import com.gt.poputar.helper.PermissionHelper;
import com.gt.poputar.helper.VolumeChangeObserverHelper;
import com.gt.poputar.helper.WeChatHelper;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

/** The activity's own jobs, called as the game calls them; Robolectric plays the phone. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so 1 cannot clash with either real
     * result.
     */
    private static final int EMPTY = 1; // a cancelled permission request: no results
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app; what it sends while starting is not part of these jobs. */
    private static PoputarActivity start() {
        PoputarActivity a = Host.start();
        // Posted startup work runs first, so its messages are already in the list when the list is
        // cleared.
        idle(0);
        Host.sent().clear();
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Unity received exactly these lines since the last check. */
    private static void sent(String... lines) {
        // The list is compared whole and in order and then cleared, so consecutive checks never
        // overlap.
        assertEquals(Arrays.asList(lines), Host.sent());
        Host.sent().clear();
    }

    /** The permission screen answers the last request the way Android delivers it; returns its code. */
    private static int answer(Activity a, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // A cancelled request comes back with empty name and result arrays. Otherwise every
        // requested name gets the same result.
        String[] names = result == EMPTY ? new String[0] : r.requestedPermissions;
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PERMISSION_GRANTED) {
            // Granting in the shadow as well keeps later permission checks consistent with the
            // answer given here.
            shadowOf(a.getApplication()).grantPermissions(names);
        }
        // The who string sends the result to onRequestPermissionsResult with the request's code,
        // the same way Activity dispatches permission results.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs whatever the callback posts, so its Unity line has already been sent when answer
        // returns.
        idle(0);
        return r.requestCode;
    }

    /** The tip shown 500 ms after a request. */
    private String tip() {
        // Waits out the 500 ms before the tip appears. Returns null if no popup is showing,
        // otherwise the text of its tips view.
        idle(500);
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        return w == null || !w.isShowing() ? null : ((TextView) w.getContentView().findViewById(R.id.tips)).getText().toString();
    }

    private void wifi(String ssid) {
        // Makes the active network a connected Wi-Fi network and reports ssid as the connection's
        // name.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void permissionRequestsAnswerUnityByTheirCodes() {
        PoputarActivity a = start();
        // The first camera request shows the camera tip.
        a.requestCamera();
        assertEquals(a.getString(R.string.permission_camera), tip());
        assertEquals(PermissionHelper.MY_PERMISSIONS_CAMERA, answer(a, PERMISSION_GRANTED));
        a.requestAUDIO();
        assertEquals(PermissionHelper.MY_PERMISSIONS_RECORD_AUDIO, answer(a, PERMISSION_DENIED));
        // After a denial, the same request cancelled with no results still answers false.
        a.requestAUDIO();
        answer(a, EMPTY);
        a.requestFilePermission("play");
        assertEquals(a.getString(R.string.permission_camera_file), tip());
        assertEquals(PermissionHelper.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE, answer(a, PERMISSION_DENIED));
        // RECORD_AUDIO is already granted, so requestAUDIO answers true at once and needs no
        // answer call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.requestAUDIO();
        // There is one line per outcome, in request order: granted, denied, cancelled, denied, and
        // then the pre-granted true.
        sent("Game PermissionCall true", "Game PermissionCall false", "Game PermissionCall false",
                "Game PermissionCall false", "Game PermissionCall true");
        // The location and Bluetooth codes go on to BLEHelper: unLocationPermission (8), Unauthorized (3).
        PermissionHelper.getInstance().requestLocation();
        answer(a, PERMISSION_DENIED);
        PermissionHelper.getInstance().requestBLE();
        answer(a, PERMISSION_DENIED);
        sent("BLEHelper stateCallBack 8", "BLEHelper stateCallBack 3");
    }

    @Test
    public void wifiPermissionGrantSendsTheNetworkNameAfter500ms() {
        PoputarActivity a = start();
        wifi("Home");
        // The first request returns false because location is not yet granted, and the permission
        // dialog is shown.
        assertFalse(a.requestWifiPermission());
        assertEquals(a.getString(R.string.permission_wifi_location), tip());
        assertEquals(PermissionHelper.REQUEST_CODE_WIFI_LOCATION, answer(a, PERMISSION_GRANTED));
        // The grant reports true at once, and the network name follows only after a further 500
        // ms.
        sent("Game WifiPermissionCall true");
        idle(500);
        sent("Game WifiNameCall Home");
        // Once the permission is granted, the method returns true and reports true again without a
        // dialog.
        assertTrue(a.requestWifiPermission());
        sent("Game WifiPermissionCall true");
        // Revoking both location permissions brings the dialog back. A denial and a cancel each
        // report false.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        a.requestWifiPermission();
        answer(a, PERMISSION_DENIED);
        a.requestWifiPermission();
        answer(a, EMPTY);
        sent("Game WifiPermissionCall false", "Game WifiPermissionCall false");
    }

    @Test
    public void wifiNameNeedsLocationAndWifi() {
        PoputarActivity a = start();
        // Without location permission the name is "No permission". Coarse location alone gets past
        // that check, and with no Wi-Fi connection the name is "Null wifi".
        assertEquals("No permission", a.getConnectedWifiName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("Null wifi", a.getConnectedWifiName());
        wifi("Home");
        assertEquals("Home", a.getConnectedWifiName());
    }

    @Test
    public void headsetStateAndPlugBroadcast() {
        PoputarActivity a = start();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The status is -2 before the adapter is enabled.
        assertEquals(-2, a.getheadsetStatsu());
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // An enabled adapter with A2DP connected gives -3 while BLUETOOTH_CONNECT is missing, and
        // 2 once it is granted.
        assertEquals(-3, a.getheadsetStatsu());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(2, a.getheadsetStatsu());
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        // A wired headset gives 1 while the A2DP connection is still set, so a wired headset is
        // reported ahead of Bluetooth.
        assertEquals(1, a.getheadsetStatsu());
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With the wired headset off and Bluetooth unsupported, the status is -1.
        assertEquals(-1, a.getheadsetStatsu());
        // A plug broadcast with state 1 sends one line. The broadcast without a state extra sends
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle(0);
        sent("Game HeadsetSate 1");
    }

    @Test
    public void musicVolumeBroadcastAndKeys() {
        PoputarActivity a = start();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The broadcast below reports this music level.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // of 15
        // Only the music-stream broadcast produces a line. The ring-stream broadcast is ignored.
        for (int stream : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING}) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
        }
        idle(0);
        // 7 / 15 = 0.4666… arrives as 0.46, so the ratio is sent with two decimals and the
        // remaining digits dropped rather than rounded.
        sent("Game OnVolumeChanged 0.46");
        // The volume keys are consumed (they return true) and move the music stream one step each:
        // 7 to 8, then back to 7.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        VolumeChangeObserverHelper.getHelper(a).unregisterVolumeReceiver();
        VolumeChangeObserverHelper.getHelper(a).unregisterVolumeReceiver(); // a second time: nothing to undo
    }

    @Test
    public void audioFocusLossAndGainReachUnityOncePerTransition() {
        PoputarActivity a = start();
        // The focus request registers the listener that is read below from the shadow's last
        // request.
        assertEquals(0, a.requestAudioFocus());
        AudioManager.OnAudioFocusChangeListener system =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Five changes give only two lines. The first gain is not reported, the transient loss is,
        // the full loss after it is not, the next gain is, and the repeated gain is not. So Unity
        // hears only moves between holding focus and losing it.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN}) {
            system.onAudioFocusChange(change);
        }
        sent("Game OnAudioFocus AUDIOFOCUS_LOSS_TRANSIENT", "Game OnAudioFocus AUDIOFOCUS_GAIN");
        assertEquals(0, a.abandonAudioFocus());
    }

    @Test
    public void deviceInfo() throws Exception {
        PoputarActivity a = start();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo holds the total in kB, and dividing by 1048576 gives
            // GiB. For example, 8388608 kB is 8.0, matched within 0.01.
            assertEquals(Long.parseLong(r.readLine().split("\\s+")[1]) / 1048576f, a.getTotalRam(), 0.01f);
        }
        assertEquals(Locale.getDefault().getCountry(), a.getCountryInfo());
        // System version, model and SDK level, as Robolectric reports them.
        assertEquals("15 robolectric 35", PoputarActivity.getSysVersion() + " " + PoputarActivity.getSysModel()
                + " " + a.getBuildVersion());
        assertFalse(a.isHarmonyOs());
        assertTrue(a.isOnPrimaryScreen(a));
        assertFalse(a.isEmailAppInstalled());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                new ResolveInfo()); // a mail app is installed
        assertTrue(a.isEmailAppInstalled());
        PoputarActivity.messageExt = "chapterId=12";
        // The stored message ext is handed out once, and the next read is empty.
        assertEquals("chapterId=12", a.getMessageExt());
        assertEquals("", a.getMessageExt());
        assertFalse(NotchScreen.hasNotchScreen());
        // Setting this system feature is enough for hasNotchScreen to turn true.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchScreen.hasNotchScreen());
    }

    @Test
    public void settingsScreensStartForResult() {
        PoputarActivity a = start();
        // Each call starts its settings screen for a result, with its own request code.
        a.skipToGPS();
        a.skipToBluetooth();
        a.skipAllSetting();
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS}; // the latest first
        // The request codes follow the same latest-first order: APP_ALL_SETTING, 3 for Bluetooth
        // and 1 for location.
        int[] codes = {PoputarActivity.APP_ALL_SETTING, 3, 1};
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(actions[i] + codes[i], started.intent.getAction() + started.requestCode);
            // Only the app details screen carries data, namely this app's package URI.
            assertEquals(i == 0 ? "package:com.gt.musicalcp" : null, started.intent.getDataString());
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null); // settings return no data
        }
        // Cancelled settings screens send nothing to Unity.
        sent();
    }

    @Test
    public void bootStartsTheLauncherOnlyWhileAutoStartIsOn() {
        start();
        AutoStartManager manager = new AutoStartManager(app);
        // Before auto start is enabled, boot starts no launcher activity.
        assertEquals(0, launchesOnBoot());
        manager.enableAutoStart();
        assertTrue(manager.isAutoStartEnabled());
        assertEquals(2, launchesOnBoot()); // the manifest's receiver and the one the manager registered
        manager.disableAutoStart();
        assertFalse(manager.isAutoStartEnabled());
        // After disabling, neither receiver launches anything, including the one declared in the
        // manifest.
        assertEquals(0, launchesOnBoot());
    }

    /** Android sends BOOT_COMPLETED; returns how many activities were started, each the launcher activity. */
    private int launchesOnBoot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        int n = 0;
        // Drains every started intent, so each call counts only the launches caused by its own
        // broadcast.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; n++) {
            assertEquals(new ComponentName(app, PoputarActivity.class), i.getComponent());
        }
        return n;
    }

    @Test
    public void weChatWithoutTheWeChatApp() {
        PoputarActivity a = start();
        // With no WeChat app installed, the check returns false.
        assertFalse(a.checkWxInstalled());
        a.WXLogin();
        a.WXShare("http://127.0.0.1/song", "title", "desc", 0);
        assertFalse(a.openMiniProgram("12"));
        WeChatHelper.weixinPay("partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign");
        // None of the calls above sends anything to Unity while the app is missing.
        sent();
        String id = WeChatHelper.getWxapp_id();
        // The app id is static, so it is changed, read back and then restored so that later tests
        // see the previous value.
        WeChatHelper.setWXAPPID("wx0123456789abcdef", a);
        assertEquals("wx0123456789abcdef", WeChatHelper.getWxapp_id());
        WeChatHelper.setWXAPPID(id, a);

        // What WeChat would send back
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "CODE1";
        // The login response sends its code and finishes the entry activity.
        entry.onResp(login);
        assertTrue(entry.isFinishing());
        // With errCode -2, the same response sends the error code instead of the code.
        login.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(login);
        PayResp pay = new PayResp();
        pay.errCode = -1;
        WXPayEntryActivity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // The pay result is sent to PoputarActivity rather than Game, carrying its error code.
        payEntry.onResp(pay);
        assertTrue(payEntry.isFinishing());
        // Fixed image bytes are passed in as the QR code. They end up in WeChatQrCode.jpg in the
        // external files directory, and that file's path is sent.
        WeChatHelper.getHelper().onAuthGotQrcode("qr", HexFormat.of().parseHex("89504e470d0a1a0a0000000d4948445200000001"
                + "0000000108000000003a7e9b550000000a49444154789c636000000002000148afa4710000000049454e44ae426082"));
        File qr = new File(a.getExternalFilesDir(""), "WeChatQrCode.jpg");
        assertTrue(qr.length() > 0);
        // The auth finish line joins the error code's number (0 for OK) and the auth code with a
        // plus sign.
        WeChatHelper.getHelper().onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "abc");
        // The five lines arrive in the order the responses were delivered.
        sent("Game OnWeChatLoginResult CODE1", "Game OnWeChatLoginResult -2", "PoputarActivity payresult -1",
                "Game OnAuthGotQrcode " + qr.getPath(), "Game OnAuthFinish 0+abc");
    }

    @Test
    public void weChatShownMessageLeavesItsMessageExtForTheGameOnce() {
        PoputarActivity a = start();
        // Builds the request WeChat would send, with messageExt set, and serialises it into a
        // bundle for WXEntryActivity.
        ShowMessageFromWX.Req shown = new ShowMessageFromWX.Req();
        shown.message = new WXMediaMessage();
        shown.message.messageExt = "room=42";
        Bundle form = new Bundle();
        shown.toBundle(form);
        // The entry activity finishes after handing the message ext over.
        assertTrue(Host.fromWeChat(WXEntryActivity.class, form).isFinishing());
        // The game reads the message ext once, and the next read is empty.
        assertEquals("room=42", a.getMessageExt());
        assertEquals("", a.getMessageExt());
    }
}
