/*
 * Bridges the Unity player activity to Android services by exposing public methods that mostly
 * forward to singleton helpers (PlayerHelper, SoundHelper, MidiDeviceHelper, PermissionHelper and
 * others) and by reporting events back through UnityPlayer.UnitySendMessage to the "Game" object.
 * onCreate publishes the instance in sContext, loads the native validmanager library and hands it
 * the context and assets, and then createComplete initialises the helpers and registers the
 * volume, headset and screen-brightness observers. Audio focus is handled by an inner listener
 * that sends one message per loss and one per regain, tracked in isAudioFocusLost.
 * requestAudioFocus builds the focus request on first use, and abandonAudioFocus and onDestroy
 * release it. Query methods such as getheadsetStatsu and getConnectedWifiName report failure
 * through integer codes or fixed strings instead of exceptions.
 */
package com.gt.poputar;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.gt.poputar.helper.AliyunNetworkDiagnosis;
import com.gt.poputar.helper.BLEHelper;
import com.gt.poputar.helper.FBHelper;
import com.gt.poputar.helper.GooglePayHelper;
import com.gt.poputar.helper.MIMCHelper;
import com.gt.poputar.helper.MarketUtils;
import com.gt.poputar.helper.MidiDeviceCallback;
import com.gt.poputar.helper.MidiDeviceHelper;
import com.gt.poputar.helper.PermissionHelper;
import com.gt.poputar.helper.PianoRecorderHelper;
import com.gt.poputar.helper.PlayerHelper;
import com.gt.poputar.helper.SoundHelper;
import com.gt.poputar.helper.SystemInfoHelper;
import com.gt.poputar.helper.UnionPayHelper;
import com.gt.poputar.helper.VolumeChangeObserverHelper;
import com.gt.poputar.helper.WeChatHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

/**
 * Extends UnityPlayerActivity so Unity's player lifecycle runs through the super calls in each
 * override, and implements ForegroundCallbacks.Listener to hear app-wide foreground and background
 * transitions, registered in onCreate and removed in onDestroy.
 */
public class PoputarActivity extends UnityPlayerActivity implements ForegroundCallbacks.Listener {

    private static final String TAG_ANDROID_LOG = "musiccp_android_log_java:PoputarActivity";

    /**
     * Request code that skipAllSetting passes to startActivityForResult; onActivityResult does not
     * test for it and forwards it like any other code.
     */
    public static final int APP_ALL_SETTING = 100;

    /**
     * Set to true by getConnectedWifiName on both paths that return "No permission": the explicit
     * permission check and the SecurityException catch.
     */
    private boolean shouldGetWifiAfterPermission = false;
    /**
     * Debounce flag for focus messages. It is true after a loss has been forwarded to Unity, so
     * further loss callbacks send nothing until a gain clears it. A successful abandonAudioFocus
     * and onDestroy also reset it.
     */
    private boolean isAudioFocusLost = false;
    /**
     * Raised by setBrightness and consumed by BrightnessObserver, which forwards only the first
     * brightness change seen after an app-driven set. Changes made while the flag is false, such
     * as from system settings, are not reported to Unity.
     */
    private boolean isBrightnessSetByApp = false;

    /**
     * Static handle assigned in onCreate; getAppActivity returns it and getheadsetStatsu reaches
     * its AudioManager through it, so before the first onCreate both see null.
     */
    public static PoputarActivity sContext;
    /**
     * Registered in createComplete and unregistered in onDestroy; the null check there covers a
     * destroy that happens before registration.
     */
    private BrightnessObserver brightnessObserver;
    
    // Audio focus detection
    private AudioManager audioManager;
    /**
     * Created in createComplete and attached to audioFocusRequest when that is built. onDestroy
     * nulls it, after which abandonAudioFocus with no request left returns -1.
     */
    private AudioFocusChangeListener audioFocusListener;
    /**
     * Built on the first requestAudioFocus and reused by later calls. Abandoning sets it back to
     * null, so the next request builds a fresh one.
     */
    private AudioFocusRequest audioFocusRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.e(TAG_ANDROID_LOG, "================PoputarActivity onCreate()================");
        // Unity's player setup runs in super.onCreate before this activity publishes itself or
        // touches native code and helpers.
        super.onCreate(savedInstanceState);

        // Published before any helper is initialised, so getAppActivity returns this instance from
        // here on.
        sContext = this;
        // The library must be loaded before nativeSetContext, the first native call; otherwise
        // that call fails with UnsatisfiedLinkError.
        System.loadLibrary("validmanager");
        // Hands the native side this activity as its Context together with the AssetManager for
        // reading bundled assets.
        nativeSetContext(this, this.getAssets());
        Log.d(TAG_ANDROID_LOG, "createComplete start onCreate!");
        createComplete();
        Log.d(TAG_ANDROID_LOG, "GooglePayHelper start onCreate!");

        // init receives the Application before get() is used to add this activity as a listener.
        ForegroundCallbacks.init(getApplication());
        ForegroundCallbacks.get().addListener(this);
    }

    /**
     * Both foreground callbacks only log; no state changes on these transitions.
     */
    @Override
    public void onBecameForeground() {
        Log.e(TAG_ANDROID_LOG, "onBecameForeground");
    }

    @Override
    public void onBecameBackground() {
        Log.e(TAG_ANDROID_LOG, "onBecameBackground");
    }

    /**
     * Initialises the helpers and registers the observers; onCreate calls it after the native
     * context is set. It also assigns audioManager and audioFocusListener, which the audio focus
     * methods depend on: until this runs, requestAudioFocus and abandonAudioFocus return -2.
     */
    public void createComplete() {
        Log.e(TAG_ANDROID_LOG, "================PoputarActivity createComplete()================");

        // WeChatHelper
        WeChatHelper.getHelper().InitWX(this);

        Log.d(TAG_ANDROID_LOG, "SoundHelper start onCreate!");
        // SoundHelper receives the activity itself, unlike MidiDeviceHelper on the next call,
        // which is initialised without arguments.
        SoundHelper.getHelper().onCreate(this);
        Log.d(TAG_ANDROID_LOG, "MidiDeviceHelper start onCreate!");
        // MidiDeviceHelper's singleton is set up here, before any of the MIDI bridge methods below
        // are used.
        MidiDeviceHelper.getInstance().init();

        // Google Pay 
        GooglePayHelper.getHelper().createBillingClient(this);
        
        // Volume keys
        VolumeChangeObserverHelper.getHelper(this).registerVolumeReceiver();
        // Headset plug
        VolumeChangeObserverHelper.getHelper(this).registerHeadsetPlugReceiver();

        // Volume change listener
        VolumeChangeObserverHelper.getHelper(this).setOnVolumeChangeListener(new VolumeChange());
        // Headset state listener
        VolumeChangeObserverHelper.getHelper(this).setOnHeadsetChangeListener(new HeadsetChange());
        
        // Brightness change observer
        brightnessObserver = new BrightnessObserver(new Handler(Looper.getMainLooper()));
        // Watches SCREEN_BRIGHTNESS with notifyForDescendants set to true. The observer was built
        // with a main-looper Handler, so its onChange runs on the main thread.
        getContentResolver().registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), 
            true, 
            brightnessObserver);
        
        // Cached for the audio focus methods; onKeyDown looks up its own AudioManager instead of
        // using this field.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // The listener exists before any focus request; requestAudioFocus attaches it to the
        // AudioFocusRequest it builds.
        audioFocusListener = new AudioFocusChangeListener();
        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                "\u97f3\u9891\u7126\u70b9\u68c0\u6d4b\u7cfb\u7edf\u521d\u59cb\u5316\u5b8c\u6210");
        
        Log.d(TAG_ANDROID_LOG, "onCreate called!");
        // Aliyun network diagnose
        Log.d(TAG_ANDROID_LOG, "AliyunNetworkDiagnosis start create");
        // The returned instance is discarded; the call is made only so the singleton exists before
        // startDiagnosis is used.
        AliyunNetworkDiagnosis.getAliyunNetworkDiagnosisInstance();

        // FB
        FBHelper.getFBHelper();
    }

    /**
     * Releases resources in three steps: the foreground listener, then the brightness observer,
     * then audio focus. Exceptions from the focus release are caught and logged so they do not
     * escape onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ForegroundCallbacks.get(this).removeListener(this);
        
        if (brightnessObserver != null) {
            getContentResolver().unregisterContentObserver(brightnessObserver);
        }
        
        // Release audio focus resources
        try {
            if (audioManager != null) {
                Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "Activity\u9500\u6bc1\uff0c\u5f00\u59cb\u6e05\u7406\u97f3\u9891\u7126\u70b9\u8d44\u6e90");
                
                // The request-based release is used whenever requestAudioFocus has built a
                // request. The listener-based release runs only when no request exists.
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                    Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u5df2\u6e05\u7406AudioFocusRequest\u8d44\u6e90 (Android 8.0+)\n");
                } else if (audioFocusListener != null) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                    Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u5df2\u6e05\u7406AudioFocus\u76d1\u542c\u5668 (Android < 8.0)\n");
                }
                
                // Clearing the flag and the listener here means a later abandonAudioFocus finds
                // neither a request nor a listener and returns -1.
                isAudioFocusLost = false;
                audioFocusListener = null;
                
                Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u97f3\u9891\u7126\u70b9\u68c0\u6d4b\u7cfb\u7edf\u5df2\u5b8c\u5168\u6e05\u7406");
            }
        } catch (Exception e) {
            Log.e("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u6e05\u7406\u97f3\u9891\u7126\u70b9\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to both UnionPayHelper and FBHelper; no
        // code is filtered here, including APP_ALL_SETTING and the codes 1 and 3 used by skipToGPS
        // and skipToBluetooth.
        super.onActivityResult(requestCode, resultCode, data);

        // UnionPay
        UnionPayHelper.getHelper().onActivityResult(requestCode, resultCode, data);
        // FB
        FBHelper.getFBHelper().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys change STREAM_MUSIC by one step. Without FLAG_SHOW_UI no system volume
        // panel appears, and FLAG_REMOVE_SOUND_AND_VIBRATE drops any queued or playing feedback
        // sound or vibration. Returning true stops the default key handling, and other keys go to
        // super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Pending message read and cleared by getMessageExt. It starts as null, so a read before
     * anything is stored returns null, while reads after a clear return the empty string.
     */
    public static String messageExt;


    // Returns the pending message once, then clears it
    public String getMessageExt(){
        // Example: with messageExt set to "abc", the first call returns "abc" and a second call
        // returns "".
        String temp = messageExt;
        messageExt = "";
        return temp;
    }

    public String getDeviceToken()
    {
        return "";
    }

    // Permission requests; Unity is notified right away when already granted
    public void requestAUDIO(){
        // When the helper reports that permission is still missing, nothing is sent here. The
        // outcome later reaches onRequestPermissionsResult, which hands it to PermissionHelper.
        if (PermissionHelper.getInstance().requestAUDIO()){
            UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true");
        }
    }

    public void requestCamera(){
        if (PermissionHelper.getInstance().requestCamera()){
            UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true");
        }
    }

    public void requestFilePermission(String permissionType){
        // permissionType is passed through unchanged; this method does not interpret it.
        if (PermissionHelper.getInstance().requestFilePermission(permissionType)){
            UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true");
        }
    }

    // Location permission is needed to read the WiFi SSID
    public boolean requestWifiPermission(){
        Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b", "\u8bf7\u6c42 WiFi \u4f4d\u7f6e\u6743\u9650");
        // The result is both returned to the caller and, when already granted, sent to Unity as
        // WifiPermissionCall. Until the permission is granted, Unity hears nothing from here.
        boolean hasPermission = PermissionHelper.getInstance().requestWifiLocation();
        
        if (hasPermission) {
            Log.i("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                    "\u5df2\u6709 WiFi \u4f4d\u7f6e\u6743\u9650\uff0c\u7acb\u5373\u901a\u77e5 Unity");
            UnityPlayer.UnitySendMessage("Game", "WifiPermissionCall", "true");
        }
        
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for all request codes go to PermissionHelper, which pairs them with the requests
        // it made.
        PermissionHelper.getInstance().requestPermissionResult(requestCode, permissions, grantResults);
    }

    public static PoputarActivity getAppActivity() {
        return sContext;
    }

    // OS Version
    public static String getSysVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // Phone Model
    public static String getSysModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Headset state.
     * @return 1 = wired headset, 2 = bluetooth headset, -1 = bluetooth not supported,
     *         -2 = no headset, bluetooth off or error, -3 = missing bluetooth permission
     */
    public int getheadsetStatsu() {
        // Checks run in priority order, so a wired headset wins: with wired and bluetooth both
        // connected the result is 1. Example: wired off, adapter present and enabled, permission
        // granted, A2DP connected and HEADSET disconnected gives 2. A null sContext throws
        // NullPointerException, which the outer catch turns into -2.
        try {
            AudioManager audioManager = (AudioManager) getAppActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                        "\u68c0\u6d4b\u5230\u6709\u7ebf\u8033\u673a\u8fde\u63a5");
                return 1;
            }

            // getDefaultAdapter returns null on hardware without bluetooth, reported as -1.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                        "\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259");
                return -1;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b", "\u84dd\u7259\u672a\u5f00\u542f");
                // An adapter that is switched off shares -2 with "no headset", so callers cannot
                // tell these two cases apart by the code.
                return -2;
            }

            // Android 12+ needs BLUETOOTH_CONNECT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 (S), profile state queries need BLUETOOTH_CONNECT. Checking first
                // gives -3 instead of relying on the exception below.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.w("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                            "\u7f3a\u5c11BLUETOOTH_CONNECT\u6743\u9650\uff0c\u65e0\u6cd5\u68c0\u6d4b\u84dd\u7259\u8033\u673a\u72b6\u6001");
                    return -3;
                }
            }

            try {
                // Both profiles are queried so that stereo audio (A2DP) and hands-free (HEADSET)
                // devices each count.
                int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                
                Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                        "\u84dd\u7259A2DP\u72b6\u6001: " + a2dpState
                        + ", \u84dd\u7259HEADSET\u72b6\u6001: " + headsetState);
                
                if (a2dpState == BluetoothProfile.STATE_CONNECTED || headsetState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                            "\u68c0\u6d4b\u5230\u84dd\u7259\u8033\u673a\u8fde\u63a5");
                    return 2;
                }
            } catch (SecurityException e) {
                Log.e("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                        "\u83b7\u53d6\u84dd\u7259\u914d\u7f6e\u6587\u4ef6\u72b6\u6001\u65f6\u6743\u9650\u4e0d\u8db3: "
                        + e.getMessage());
                return -3;
            }

            Log.d("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                    "\u672a\u68c0\u6d4b\u5230\u4efb\u4f55\u8033\u673a\u8fde\u63a5");
            // Reached when the adapter is on but neither profile reports STATE_CONNECTED;
            // connecting or disconnecting states also end here.
            return -2;

        } catch (Exception e) {
            Log.e("musiccp_android_log_java:\u8033\u673a\u72b6\u6001\u68c0\u6d4b",
                    "\u68c0\u6d4b\u8033\u673a\u72b6\u6001\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
            return -2;
        }
    }

    public boolean InitMIMC(long appId, String appAccount,String token,String appKey)
    {
        return MIMCHelper.getHelper().InitMIMC(appId,appAccount,token,appKey);
    }

    public boolean LogoutMIMC()
    {
        return MIMCHelper.getHelper().LogoutMIMC();
    }

    /**************************PlayerHelper***********************************/
    public int initBGM(String path, boolean loop)
    {
        // The other BGM methods below identify a track by an int id, the same type this method
        // returns.
        return PlayerHelper.getHelper().initBGM(path,loop);
    }

    public boolean playBGM(int id)
    {
        return PlayerHelper.getHelper().playBGM(id);
    }

    public long getBGMCurrentPosition(int id)
    {
        return PlayerHelper.getHelper().getBGMCurrentPosition(id);
    }

    public boolean setBGMVolume(int id,float volume)
    {
        return PlayerHelper.getHelper().setBGMVolume(id,volume);
    }

    public boolean pauseBGM(int id)
    {
        return PlayerHelper.getHelper().pauseBGM(id);
    }

    public boolean resumeBGM(int id)
    {
        return PlayerHelper.getHelper().resumeBGM(id);
    }

    public boolean stopBGM(int id)
    {
        return PlayerHelper.getHelper().stopBGM(id);
    }

    public boolean stopAllBGM()
    {
        return PlayerHelper.getHelper().stopAllBGM();
    }

    public void seekBGMTo(int id, long position)
    {
        PlayerHelper.getHelper().seekBGMTo(id,position);
    }

    public long getAllTime(int id)
    {
        return PlayerHelper.getHelper().getAllTime(id);
    }

    public void setBrightness(float brightness)
    {
        // The flag is raised before the helper applies the value, so any BrightnessObserver
        // callback triggered by the change already sees it set.
        isBrightnessSetByApp = true;
        PlayerHelper.getHelper().setBrightness(brightness);
    }

    public float getBrightness()
    {
        return PlayerHelper.getHelper().getBrightness();
    }
    
    public void setStreamVolume(float volume) {
        PlayerHelper.getHelper().setStreamVolume(volume);
    }
    
    public float getStreamVolume() {
        return PlayerHelper.getHelper().getStreamVolume();
    }
    
    public String getProxyUrl(String url){
        return PlayerHelper.getHelper().getProxyUrl(url);
    }
    
    /**
     * Cache percentage of a URL.
     */
    public int getPercent(String url) {
        return PlayerHelper.getHelper().getPercent(url);
    }
    
    /**
     * Whether a URL is cached.
     */
    public boolean isCached(String url) {
        return PlayerHelper.getHelper().isCached(url);
    }

    /**
     * Unlike most bridge methods, the effect methods are static, so calling them needs only
     * SoundHelper's singleton and not this activity instance.
     */
    public static void preloadEffect(String url) {
        SoundHelper.getHelper().preloadEffect(url);
    }

    public static int playEffect(String url, boolean loop, float pitch, float pan, float gain) {
        return SoundHelper.getHelper().playEffect(url, loop, pitch, pan, gain);
    }

    public static void setEffectsVolume(float gain) {
        SoundHelper.getHelper().setEffectsVolume(gain);
    }

    public boolean isAndroid13(){
        return MidiDeviceHelper.getInstance().isAndroid13();
    }
    public void hasMidiService(){
        MidiDeviceHelper.getInstance().hasMidiService();
    }

    public void setCallback(MidiDeviceCallback callback){
        MidiDeviceHelper.getInstance().setCallback(callback);
    }

    public void connectBleDevice(String id) {
        // The connect is posted with runOnUiThread. Called from the main thread it runs at once;
        // from any other thread this method returns before the connect starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MidiDeviceHelper.getInstance().connectBleDevice(id);
            }
        });
    }

    public void getMidiDevcie(){
        // Runs the same lookup as connectCurrentDevice but discards its boolean result.
        MidiDeviceHelper.getInstance().getMidiDevcie();
    }

    public void connectCurrentDevice(){
        // Connects only when the lookup returns true; on false this method does nothing and
        // reports nothing.
        if (MidiDeviceHelper.getInstance().getMidiDevcie()) {
            MidiDeviceHelper.getInstance().connectCurrentDevice();
        }
    }

    public void sendMsgToDevice(byte[] body, int offset, int length){
        // body, offset and length are passed on unchanged; no bounds check is done at this level.
        MidiDeviceHelper.getInstance().sendMsgToDevice(body,offset,length);
    }

    public void pingMidiDevice(){
        MidiDeviceHelper.getInstance().pingMidiDevice();
    }

    public void setDualGattCompatibilityMode(boolean enable) {
        MidiDeviceHelper.getInstance().setDualGattCompatibilityMode(enable);
    }

    public boolean isDualGattCompatibilityMode() {
        return MidiDeviceHelper.getInstance().isDualGattCompatibilityMode();
    }

    public void disconnectDevice(int type, String id) {
        MidiDeviceHelper.getInstance().disconnectDevice(type, id);
    }

    public void ClaerScanMap(){
        // Clears scan state in BLEHelper, not MidiDeviceHelper, even though the connect calls
        // above go through MidiDeviceHelper.
        BLEHelper.getBLEHelper().ClaerScanMap();
    }

    // ==================== SystemInfoHelper ====================

    public float getTotalRam() {
        return SystemInfoHelper.getInstance().getTotalRam();
    }

    public String getCountryInfo() {
        return SystemInfoHelper.getInstance().getCountryInfo();
    }

    ////////////// Google Pay //////////////
    public static native void payresult(int type);
    public void pay(String productID){
        // Relies on the billing client that createComplete created through createBillingClient.
        GooglePayHelper.getHelper().pay(productID);
    }
    /////////////////////////////////

    /**
     * Opens Android's share sheet, titled platform, offering title as subject and url as text.
     */
    public void ShareApp(String platform, String title, String url){
        // platform only sets the chooser's title and does not pick a target app. createChooser
        // shows the chooser even when a default handler exists, and the text/plain type limits it
        // to apps that accept plain text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, platform));
    }
    public void skipToGPS(){
        // Location settings
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 1; the result reaches onActivityResult and is forwarded to the helpers like
        // any other code.
        startActivityForResult(intent,1);
    }

    public void skipToBluetooth(){
        // Bluetooth settings
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Request code 3, handled in onActivityResult the same way as the other codes.
        startActivityForResult(intent,3);
    }

    /**
     * Opens the app details settings screen.
     */
    public void skipAllSetting(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" scheme URI with this app's package name points the details screen at this
        // app.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, APP_ALL_SETTING);
    }

    public boolean openMiniProgram(String path){
        // Called statically on WeChatHelper, unlike the other WeChatHelper calls, which go through
        // getHelper().
        return WeChatHelper.openMiniProgram(path);
    }

    public void loadQRCode(String code, String callbackGO){
        WeChatHelper.getHelper().loadQRCode(code, callbackGO);
    }

    // Aliyun net diagnose start
    public void startDiagnosis(String app_code,String app_version, String ip){
        AliyunNetworkDiagnosis.getAliyunNetworkDiagnosisInstance().startDiagnosis(app_code,app_version,ip);
    }

    public boolean checkWxInstalled(){
        return WeChatHelper.getHelper().isInstalled();
    }

    public boolean isHarmonyOs() {
        // Looks up a vendor class and its static getOsBrand method by reflection. invoke receives
        // the Class object as its receiver, which a static method ignores. Any Throwable, such as
        // ClassNotFoundException, NoSuchMethodException or a NullPointerException from a null
        // brand, yields false.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            // True only when the brand string matches the literal, ignoring case.
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean openMarket(){
        return MarketUtils.getTools().startMarket(this);
    }

    public int getBuildVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    /**
     * Requests audio focus.
     * @return 0 success, -1 failure, -2 no AudioManager
     */
    public int requestAudioFocus() {
        // audioManager is assigned in createComplete, so a call made before that returns -2
        // without building a request.
        if (audioManager == null) {
            Log.e("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "AudioManager\u4e3anull\uff0c\u65e0\u6cd5\u8bf7\u6c42\u97f3\u9891\u7126\u70b9");
            return -2;
        }
        
        try {
            Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u5f00\u59cb\u8bf7\u6c42\u97f3\u9891\u7126\u70b9...");
            
            // Built once and reused. A failed request leaves it in place, so the next call retries
            // with the same object.
            if (audioFocusRequest == null) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u521b\u5efaAudioFocusRequest\u5bf9\u8c61\u6210\u529f (Android 8.0+)");
            }
            
            int result = audioManager.requestAudioFocus(audioFocusRequest);
            // Only AUDIOFOCUS_REQUEST_GRANTED maps to 0; any other result code maps to -1.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u97f3\u9891\u7126\u70b9\u8bf7\u6c42\u6210\u529f\uff0c\u5f00\u59cb\u76d1\u542c\u97f3\u9891\u7126\u70b9\u53d8\u5316");
                return 0;
            } else {
                Log.w("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u97f3\u9891\u7126\u70b9\u8bf7\u6c42\u5931\u8d25\uff0c\u8fd4\u56de\u7801: " + result);
                return -1;
            }
        } catch (Exception e) {
            Log.e("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u8bf7\u6c42\u97f3\u9891\u7126\u70b9\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Forwards focus losses and regains to Unity once per transition.
     */
    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u97f3\u9891\u7126\u70b9\u72b6\u6001\u6539\u53d8\uff0c\u7126\u70b9\u53d8\u5316\u7c7b\u578b: " + focusChange);
            // Each gain kind clears isAudioFocusLost and notifies only if a loss was pending. Each
            // loss kind sets the flag and notifies only if none was pending. Example:
            // LOSS_TRANSIENT then LOSS sends a single "AUDIOFOCUS_LOSS_TRANSIENT"; a following
            // GAIN sends "AUDIOFOCUS_GAIN"; a second GAIN sends nothing. The message text is the
            // constant's name.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u91cd\u65b0\u83b7\u5f97\u97f3\u9891\u7126\u70b9 - \u6765\u7535\u6216\u5176\u4ed6\u97f3\u9891\u5e94\u7528\u5df2\u7ed3\u675f");
                    if (isAudioFocusLost) {
                        isAudioFocusLost = false;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_GAIN");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u7ed3\u675f\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_GAIN");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u6682\u65f6\u83b7\u5f97\u97f3\u9891\u7126\u70b9");
                    if (isAudioFocusLost) {
                        isAudioFocusLost = false;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_GAIN_TRANSIENT");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u7ed3\u675f\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_GAIN_TRANSIENT");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u6682\u65f6\u83b7\u5f97\u97f3\u9891\u7126\u70b9(\u5176\u4ed6\u5e94\u7528\u53ef\u964d\u97f3\u91cf)");
                    if (isAudioFocusLost) {
                        isAudioFocusLost = false;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u7ed3\u675f\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u72ec\u5360\u5f0f\u6682\u65f6\u83b7\u5f97\u97f3\u9891\u7126\u70b9");
                    if (isAudioFocusLost) {
                        isAudioFocusLost = false;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u7ed3\u675f\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u6c38\u4e45\u5931\u53bb\u97f3\u9891\u7126\u70b9 - \u53ef\u80fd\u6709\u6765\u7535\u6216\u5176\u4ed6\u5e94\u7528\u5f00\u59cb\u64ad\u653e\u97f3\u9891");
                    // A loss that arrives while a loss is already pending, such as a transient
                    // loss turning permanent, is not forwarded, so Unity sees only the first loss
                    // kind.
                    if (!isAudioFocusLost) {
                        isAudioFocusLost = true;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_LOSS");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_LOSS");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u6682\u65f6\u5931\u53bb\u97f3\u9891\u7126\u70b9 - \u53ef\u80fd\u6709\u6765\u7535\u6216\u7cfb\u7edf\u63d0\u793a\u97f3");
                    if (!isAudioFocusLost) {
                        isAudioFocusLost = true;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_LOSS_TRANSIENT");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u77ed\u6682\u5931\u53bb\u97f3\u9891\u7126\u70b9(\u53ef\u964d\u97f3\u91cf) - \u53ef\u80fd\u6709\u901a\u77e5\u6216\u77ed\u6682\u97f3\u9891");
                    if (!isAudioFocusLost) {
                        isAudioFocusLost = true;
                        UnityPlayer.UnitySendMessage("Game", "OnAudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                                "\u5411Unity\u53d1\u9001\u6765\u7535\u901a\u77e5: OnAudioFocus = AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    }
                    break;
                // Unknown codes are only logged and leave isAudioFocusLost unchanged.
                default:
                    Log.w("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                            "\u672a\u77e5\u7684\u97f3\u9891\u7126\u70b9\u53d8\u5316\u7c7b\u578b: " + focusChange);
                    break;
            }
        }
    }
    
    /**
     * Abandons audio focus.
     * @return 0 success, -1 failure, -2 no AudioManager
     */
    public int abandonAudioFocus() {
        // As with requestAudioFocus, this returns -2 before createComplete has assigned
        // audioManager.
        if (audioManager == null) {
            Log.e("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "AudioManager\u4e3anull\uff0c\u65e0\u6cd5\u653e\u5f03\u97f3\u9891\u7126\u70b9");
            return -2;
        }
        try {
            Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u5f00\u59cb\u653e\u5f03\u97f3\u9891\u7126\u70b9...");
            int result;
            // The request path is preferred, and the request is nulled afterwards. Example:
            // calling this twice in a row releases through the request first, then falls to the
            // listener branch on the second call.
            if (audioFocusRequest != null) {
                result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
                Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u4f7f\u7528AudioFocusRequest\u653e\u5f03\u97f3\u9891\u7126\u70b9 (Android 8.0+)\n");
                audioFocusRequest = null;
            } else if (audioFocusListener != null) {
                result = audioManager.abandonAudioFocus(audioFocusListener);
                Log.d("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u4f7f\u7528\u65e7\u7248API\u653e\u5f03\u97f3\u9891\u7126\u70b9 (Android < 8.0)\n");
            } else {
                Log.w("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "audioFocusListener\u4e3anull\uff0c\u65e0\u6cd5\u653e\u5f03\u97f3\u9891\u7126\u70b9");
                // Reached only when neither a request nor a listener remains, for example after
                // onDestroy has cleared both.
                return -1;
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u6210\u529f\u653e\u5f03\u97f3\u9891\u7126\u70b9\uff0c\u505c\u6b62\u76d1\u542c\u97f3\u9891\u7126\u70b9\u53d8\u5316");
                // The flag is reset only on a granted release; a failed one keeps any pending loss
                // state, so a later gain still notifies Unity.
                isAudioFocusLost = false;
                return 0;
            } else {
                Log.w("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                        "\u653e\u5f03\u97f3\u9891\u7126\u70b9\u5931\u8d25\uff0c\u8fd4\u56de\u7801: " + result);
                return -1;
            }
        } catch (Exception e) {
            Log.e("musiccp_android_log_java:\u97f3\u9891\u7126\u70b9\u68c0\u6d4b",
                    "\u653e\u5f03\u97f3\u9891\u7126\u70b9\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
            return -1;
        }
    }
    
    // ==================== Feedback ====================
    
    /**
     * Whether an e-mail app is installed.
     */
    public boolean isEmailAppInstalled() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI matches apps that compose e-mail; the method
        // reports true when at least one matching activity is found.
        emailIntent.setData(Uri.parse("mailto:"));
        return getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0;
    }
    
    /*******************************Piano*******************************************/
    public boolean startPianoRecord(String fileName){
        return PianoRecorderHelper.getHelper().startRecordAudio(fileName);
    }
    public void stopPianoRecord(){
        PianoRecorderHelper.getHelper().stopRecordAudio();
    }
    public boolean pcmToWav(String wavpath, String pcmpath){
        // Arguments keep their order on the way through: the WAV target path first, then the PCM
        // source path.
        return PianoRecorderHelper.getHelper().PcmToWav(wavpath,pcmpath);
    }
    ///////////////////FB/////////////////////////////////
    public void FBLogin()
    {
       FBHelper.getFBHelper().login();
    }

    public void FBLogout()
    {
        FBHelper.getFBHelper().logout(null);
    }

    public void FBShare(String ContentTitle,String ContentDescription,String ContentUrl, String ImageUrl)
    {
        FBHelper.getFBHelper().share(ContentTitle,ContentDescription,ContentUrl,ImageUrl);
    }

    ////////////////////////WeChat////////////////////////////////////////
    public void WXLogin()
    {
        WeChatHelper.getHelper().login();
    }

    public void WXShare(String ContentTitle,String ContentDescription, String ImageUrl,int Scene)
    {
        // Scene is an int passed on unchanged; this bridge does not check its range.
        WeChatHelper.getHelper().share(ContentTitle,ContentDescription,ImageUrl,Scene);
    }
    ////////////////////////////////////////////////////////////

    /**
     * Whether the activity is shown on the primary display.
     */
    public boolean isOnPrimaryScreen(Activity activity) {
        // Each missing link in the chain (activity, window manager, display) gives false instead
        // of throwing.
        if (activity == null) {
            return false;
        }
        
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager == null) {
            return false;
        }

        Log.e("musiccp_android_log_java:\u68c0\u67e5\u5f53\u524d Activity \u6240\u5728\u7684\u5c4f\u5e55\u662f\u5426\u4e3a\u4e3b\u5c4f",
                "\u83b7\u53d6\u5230\u5f53\u524d\u5c4f\u5e55");
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return false;
        }
        int displayId = display.getDisplayId();

        Log.e("musiccp_android_log_java:\u68c0\u67e5\u5f53\u524d Activity \u6240\u5728\u7684\u5c4f\u5e55\u662f\u5426\u4e3a\u4e3b\u5c4f",
                "\u5f53\u524d\u5c4f\u5e55ID: " + displayId);
        // Display.DEFAULT_DISPLAY is 0. Example: an activity moved to a secondary display with id
        // 2 returns false.
        return displayId == Display.DEFAULT_DISPLAY;
    }
    
    /**
     * SSID of the connected WiFi network.
     *
     * @return the SSID, "Null wifi" when not available, "No permission" when location permission is missing
     */
    public String getConnectedWifiName() {
        Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b", "\u5f00\u59cb\u83b7\u53d6 WiFi \u540d\u79f0");
        
        try {
            // Either fine or coarse location is accepted here; only when both are missing does the
            // method stop early.
            boolean hasFineLocation = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            
            if (!hasFineLocation && !hasCoarseLocation) {
                Log.w("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                        "\u7f3a\u5c11\u4f4d\u7f6e\u6743\u9650\uff0c\u65e0\u6cd5\u83b7\u53d6 WiFi \u540d\u79f0 (Android 8.1+)");
                Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                        "\u8bbe\u7f6e\u6807\u5fd7\uff1a\u6743\u9650\u6388\u4e88\u540e\u81ea\u52a8\u83b7\u53d6 WiFi");
                shouldGetWifiAfterPermission = true;
                return "No permission";
            }
            
            ConnectivityManager connectivityManager = (ConnectivityManager) 
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (connectivityManager == null) {
                Log.w("musiccp_android_log_java:WiFi\u68c0\u6d4b", "\u65e0\u6cd5\u83b7\u53d6 ConnectivityManager");
                return "Null wifi";
            }
            
            // Only the active network is examined, so when it is missing, disconnected or not of
            // type WiFi, the result is "Null wifi".
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                        "\u8bbe\u5907\u672a\u8fde\u63a5\u5230\u4efb\u4f55\u7f51\u7edc");
                return "Null wifi";
            }
            
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                        "\u5f53\u524d\u7f51\u7edc\u4e0d\u662f WiFi\uff0c\u7c7b\u578b: " + activeNetwork.getTypeName());
                return "Null wifi";
            }
            
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            
            if (wifiManager == null) {
                 Log.w("musiccp_android_log_java:WiFi\u68c0\u6d4b", "\u65e0\u6cd5\u83b7\u53d6 WifiManager");
                 return "Null wifi";
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null) {
                Log.w("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                        "\u65e0\u6cd5\u83b7\u53d6 WiFi \u8fde\u63a5\u4fe1\u606f");
                return "Null wifi";
            }
            
            String ssid = wifiInfo.getSSID();
            
            // Null, empty, the platform's "<unknown ssid>" placeholder and "0x" are all treated as
            // no name and reported as "Null wifi".
            if (ssid == null || ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
                Log.d("musiccp_android_log_java:WiFi\u68c0\u6d4b", "WiFi SSID \u65e0\u6548: " + ssid);
                return "Null wifi";
            }
            
            // WifiManager usually returns the SSID wrapped in quotes
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // Example: "\"HomeNet\"" becomes HomeNet, while an SSID without surrounding quotes
                // is returned as is. A lone quote character satisfies both checks; substring(1, 0)
                // then throws, and the generic catch returns "Null wifi".
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            Log.i("musiccp_android_log_java:WiFi\u68c0\u6d4b", "\u6210\u529f\u83b7\u53d6 WiFi \u540d\u79f0: " + ssid);
            
            return ssid;
            
        } catch (SecurityException e) {
            // A SecurityException counts as missing permission: it sets the same flag and returns
            // the same string as the check above.
            Log.e("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                    "\u83b7\u53d6 WiFi \u540d\u79f0\u65f6\u6743\u9650\u4e0d\u8db3: " + e.getMessage());
            shouldGetWifiAfterPermission = true;
            return "No permission";
        } catch (Exception e) {
            Log.e("musiccp_android_log_java:WiFi\u68c0\u6d4b",
                    "\u83b7\u53d6 WiFi \u540d\u79f0\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
            return "Null wifi";
        }
    }

    /**
     * Called once in onCreate, after validmanager has been loaded.
     */
    private static native void nativeSetContext(Context context, AssetManager assetManager);

    private class VolumeChange implements
            VolumeChangeObserverHelper.OnVolumeChangeListener {
        @Override
        public void onVolumeChange(int volume) {
            // The helper's integer is divided by 100 and sent as text. Example: 50 is sent as
            // "0.5", and 7 as "0.07".
            UnityPlayer.UnitySendMessage("Game", "OnVolumeChanged", "" + volume / 100f);
        }
    }

    private class HeadsetChange implements
            VolumeChangeObserverHelper.OnHeadsetChangeListener {
        @Override
        public void onHeadSetChange(int state) {
            // The headset state integer is sent as its decimal string, unchanged.
            UnityPlayer.UnitySendMessage("Game", "HeadsetSate", "" + state);
        }
    }

    /**
     * Brightness observer that reports to Unity only after the app's own setBrightness has raised
     * isBrightnessSetByApp.
     */
    private class BrightnessObserver extends ContentObserver {
        public BrightnessObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes seen while the flag is false are ignored. The flag is cleared only after a
            // successful send. If the setting cannot be read, the flag stays raised, so the next
            // change notification tries again.
            if (isBrightnessSetByApp) {
                try {
                    int brightness = Settings.System.getInt(getContentResolver(), 
                            Settings.System.SCREEN_BRIGHTNESS);
                    // The raw SCREEN_BRIGHTNESS integer from system settings is sent as text, not
                    // the float given to setBrightness.
                    UnityPlayer.UnitySendMessage("Game", "OnBrightnessChanged", brightness + "");
                    isBrightnessSetByApp = false;
                } catch (Settings.SettingNotFoundException e) {
                    Log.e(TAG_ANDROID_LOG, "Unable to get screen brightness", e);
                }
            }
        }
    }
    
    /**
     * Overrides the Context method so that callers receive null in place of an array of expansion
     * file directories.
     */
    @Override
    public File[] getObbDirs() {
        return null;
    }
}
