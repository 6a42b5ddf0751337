package com.gt.poputar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.gt.musicalcp.wxapi.WXEntryActivity;
import com.gt.musicalcp.wxapi.WXPayEntryActivity;
import com.gt.popumusic.R;
import com.gt.poputar.Host;
import com.gt.poputar.PoputarActivity;
import com.gt.poputar.ShadowLoadingSoundPool;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xiaomi.mimc.MIMCServer;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.MPGLib;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The example console: plays Unity's part. It starts PoputarActivity under Robolectric the way
 * Android starts the launcher activity, then reads one call a line from standard input:
 * {@code method args} (the object the last call returned, else the activity),
 * {@code Class.method args} (a static method), {@code new Class args}, and a few words that play
 * the Android host's part (see README.md). It prints what each call returns and then runs the
 * main looper until it is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    private static final String[] PACKAGES = {"com.gt.poputar.", "com.gt.poputar.helper.",
            "com.gt.musicalcp.wxapi.", ""};

    private ActivityController<PoputarActivity> controller;
    private PoputarActivity activity;
    private Object target;
    private final Map<String, BluetoothDevice> inRange = new HashMap<>();
    private MidiHost midi;

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        org.junit.runner.Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(PoputarActivity.class).setup();
        activity = controller.get();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                execute(line.split("\\s+"));
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.flush();
        }
    }

    private void execute(String[] words) throws Exception {
        String word = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity shadow = shadowOf(activity);
        switch (word) {
            case "grant":
                // grant RECORD_AUDIO ...: the user grants these permissions in the settings
                for (String p : args) {
                    shadowOf(app).grantPermissions(permission(p));
                }
                return;
            case "answer": {
                // answer granted|denied|empty: the system dialog answers the last request
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                boolean granted = "granted".equals(args[0]);
                String[] permissions = "empty".equals(args[0]) ? new String[0] : request.requestedPermissions;
                int[] results = new int[permissions.length];
                Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (granted) {
                    shadowOf(app).grantPermissions(permissions);
                }
                System.out.println("answer " + Arrays.toString(request.requestedPermissions) + " code " + request.requestCode);
                // As Android: the permission screen's result reaches onRequestPermissionsResult
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                                permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            }
            case "broadcast":
                // broadcast ACTION key=value ...: the system sends a broadcast
                app.sendBroadcast(extras(new Intent(args[0]), Arrays.copyOfRange(args, 1, args.length)));
                return;
            case "result": {
                // result CODE key=value ...: the activity last started for a result answers; with no key=value
                // it hands no data (null), as Android does
                ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    started = shadow.getNextStartedActivityForResult(); // answered by "answer"
                }
                System.out.println("result for " + started.intent + " code " + started.requestCode);
                int code = "ok".equals(args[0]) ? Activity.RESULT_OK
                        : "canceled".equals(args[0]) ? Activity.RESULT_CANCELED : Integer.parseInt(args[0]);
                shadow.receiveResult(started.intent, code,
                        args.length > 1 ? extras(new Intent(), Arrays.copyOfRange(args, 1, args.length)) : null);
                return;
            }
            case "wait":
                // wait MS: time passes while the main looper runs; its clock follows the real time passed
                for (long start = System.currentTimeMillis(), ms = Long.parseLong(args[0]), done = 0; done < ms; ) {
                    Thread.sleep(10);
                    long now = Math.min(ms, System.currentTimeMillis() - start);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
                    done = now;
                }
                return;
            case "wifi": {
                // wifi SSID|off: the phone is on the WiFi network SSID, or on mobile data
                boolean on = !"off".equals(args[0]);
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                        .newInstance(NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI
                                : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(on ? args[0] : "<unknown ssid>");
                shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
                return;
            }
            case "headset": {
                // headset wired|a2dp|none|bt-off|no-bt: a wired headset, a Bluetooth A2DP device (adapter on),
                // none (adapter on), the Bluetooth adapter off, a phone without Bluetooth
                app.getSystemService(AudioManager.class).setWiredHeadsetOn("wired".equals(args[0]));
                ShadowBluetoothAdapter.setIsBluetoothSupported(!"no-bt".equals(args[0]));
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return;
                }
                shadowOf(adapter).setEnabled(!"bt-off".equals(args[0]));
                shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, "a2dp".equals(args[0])
                        ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            case "focus":
                // focus LOSS|LOSS_TRANSIENT|GAIN|...: the system moves the audio focus (AUDIOFOCUS_...)
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                        .onAudioFocusChange(AudioManager.class.getField("AUDIOFOCUS_" + args[0]).getInt(null));
                return;
            case "app":
                // app ACTION URI: an installed app handles ACTION on URI (e.g. SENDTO mailto:)
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(args[0], Uri.parse(args[1])),
                        new ResolveInfo());
                return;
            case "tip": {
                // tip: the text of the popup window on the screen
                PopupWindow w = shadowOf(app).getLatestPopupWindow();
                System.out.println("tip " + (w == null || !w.isShowing() ? "none"
                        : ((TextView) w.getContentView().findViewById(R.id.tips)).getText()));
                return;
            }
            case "media": {
                // media PATH MS: the phone's decoder reads PATH (a file, a URL or an asset) as MS long;
                // media URL unreachable: opening URL fails as a network error does
                DataSource source = DataSource.toDataSource(args[0]);
                if (!args[0].startsWith("/") && !args[0].contains("://")) {
                    source = DataSource.toDataSource(app.getAssets().openFd(args[0])); // an asset's place in the package
                }
                if (args[1].equals("unreachable")) {
                    ShadowMediaPlayer.addException(source, new java.io.IOException("unreachable"));
                    return;
                }
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(args[1]), 0));
                return;
            }
            case "serve": {
                // serve FILE: a web server on 127.0.0.1 serves FILE; prints its URL
                byte[] body = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[0]));
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", x -> {
                    x.sendResponseHeaders(200, body.length);
                    x.getResponseBody().write(body);
                    x.close();
                });
                server.start();
                System.out.println("= http://127.0.0.1:" + server.getAddress().getPort() + "/" + new java.io.File(args[0]).getName());
                return;
            }
            case "feature":
                // feature NAME true|false: the phone has the system feature or not. With the MIDI feature comes
                // Android's MIDI service (MidiHost), with no device attached yet
                shadowOf(app.getPackageManager()).setSystemFeature(args[0], Boolean.parseBoolean(args[1]));
                if (args[0].equals(PackageManager.FEATURE_MIDI) && Boolean.parseBoolean(args[1])) {
                    midi = MidiHost.install();
                }
                return;
            case "midi":
                // midi usb ID [NAME]: a USB MIDI device is plugged in (no NAME: one that tells none);
                // midi ble ID MAC: the Bluetooth device MAC (see "device") is a BLE MIDI device, opened as ID;
                // midi play ID HEX: the open device plays MIDI bytes; midi detach ID: the device goes.
                // Each packet a device receives is printed: midi ID got HEX
                if (midi == null) {
                    throw new IllegalStateException("no MIDI service: feature android.software.midi true");
                }
                int id = Integer.parseInt(args[1]);
                switch (args[0]) {
                    case "usb":
                        midi.attachUsb(id, args.length > 2 ? args[2] : null);
                        return;
                    case "ble":
                        midi.bluetoothMidi(id, args[2]);
                        return;
                    case "play":
                        midi.play(id, (byte[]) value(byte[].class, args[2]));
                        return;
                    case "detach":
                        midi.detach(id);
                        return;
                    default:
                        throw new IllegalArgumentException(args[0]);
                }
            case "bluetooth": {
                // bluetooth on|off: the user turns the adapter on or off; going off drops the devices' links
                boolean on = "on".equals(args[0]);
                shadowOf(adapter()).setEnabled(on);
                for (BluetoothDevice d : inRange.values()) {
                    for (BluetoothGatt g : shadowOf(d).getBluetoothGatts()) {
                        if (!on && shadowOf(g).isConnected()) {
                            shadowOf(g).notifyDisconnection(d.getAddress());
                        }
                    }
                }
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                        on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                return;
            }
            case "device": {
                // device MAC NAME RSSI [SERVICE_UUID]: a device advertises in range (adapter on); its GATT answers
                // a connect with service FFA0, where FFA3 notifies and DC86 takes writes
                BluetoothDevice d = adapter().getRemoteDevice(args[0]);
                shadowOf(d).setName(args[1]);
                ScanRecord record = null;
                if (args.length > 3) {
                    UUID u = UUID.fromString(args[3]);
                    record = ScanRecord.parseFromBytes(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17)
                            .put((byte) 7).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array());
                }
                ScanResult r = new ScanResult(d, record, Integer.parseInt(args[2]), SystemClock.elapsedRealtimeNanos());
                BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                shadowOf(scanner).addScanResult(r);
                for (ScanCallback c : shadowOf(scanner).getScanCallbacks()) {
                    c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                }
                shadowOf(d).setGattConnectionInterceptor(g -> {
                    BluetoothGattService s = new BluetoothGattService(uuid("FFA0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    BluetoothGattCharacteristic recv = new BluetoothGattCharacteristic(uuid("FFA3"),
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    recv.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
                    s.addCharacteristic(recv);
                    s.addCharacteristic(new BluetoothGattCharacteristic(uuid("DC86"),
                            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                    shadowOf(g).addDiscoverableService(s);
                    shadowOf(g).allowCharacteristicNotification(recv);
                    new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(d.getAddress()));
                });
                inRange.put(d.getAddress(), d);
                return;
            }
            case "notify": {
                // notify MAC HEX: the connected device notifies HEX on FFA3
                BluetoothGatt g = gatt(args[0]);
                shadowOf(g).getGattCallback().onCharacteristicChanged(g,
                        g.getService(uuid("FFA0")).getCharacteristic(uuid("FFA3")), (byte[]) value(byte[].class, args[1]));
                return;
            }
            case "written": {
                // written MAC: what the device last received on DC86
                byte[] v = gatt(args[0]).getService(uuid("FFA0")).getCharacteristic(uuid("DC86")).getValue();
                System.out.println("written " + uuid("DC86") + " " + Arrays.toString(v));
                return;
            }
            case "mp3": {
                // mp3 FILE: the phone's media framework knows FILE, an MP3: its extractor, its
                // decoder (played by jump3r's decoding) and its player
                byte[] mp3 = java.nio.file.Files.readAllBytes(new java.io.File(args[0]).toPath());
                Mp3Codec probe = new Mp3Codec();
                long bytes = 0;
                for (int i = 0; i < mp3.length; i += 512) {
                    java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(32768);
                    probe.process(java.nio.ByteBuffer.wrap(mp3, i, Math.min(512, mp3.length - i)), pcm);
                    bytes += pcm.position();
                }
                MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", probe.info.samplerate, probe.info.stereo);
                long us = bytes / 2 / probe.info.stereo * 1000000 / probe.info.samplerate;
                format.setLong(MediaFormat.KEY_DURATION, us);
                format.setInteger(MediaFormat.KEY_BIT_RATE, probe.info.bitrate * 1000);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(args[0]), format, mp3);
                ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(512, 32768, new Mp3Codec()));
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (us / 1000), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(args[0]), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new java.io.File(args[0]))), info);
                System.out.println("mp3 " + format);
                return;
            }
            case "mic": {
                // mic HZ PEAK: the microphone hears a tone, delivered at the pace it is recorded
                double hz = Double.parseDouble(args[0]), peak = Double.parseDouble(args[1]);
                ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                    long n;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++) {
                            data[offset + i] = next();
                        }
                        return pace(size);
                    }

                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i + 1 < size; i += 2) {
                            short sample = next();
                            data[offset + i] = (byte) sample;
                            data[offset + i + 1] = (byte) (sample >> 8);
                        }
                        return 2 * pace(size / 2);
                    }

                    private short next() {
                        return (short) (peak * Math.sin(2 * Math.PI * hz * n++ / record.getSampleRate()));
                    }

                    private int pace(int samples) {
                        try {
                            Thread.sleep(samples * 1000L / record.getSampleRate());
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return samples;
                    }
                });
                return;
            }
            case "loadtime":
                // loadtime MS: the phone's SoundPool takes MS to load an effect, and playing it answers 0 until
                // then, as Android's does; 0 (at start) is Robolectric's, where play answers at once
                ShadowLoadingSoundPool.loadTime = Long.parseLong(args[0]);
                return;
            case "wechat": {
                // wechat login CODE|ERRCODE, wechat pay ERRCODE, wechat show MESSAGEEXT: WeChat's app answers a login
                // with its code (a negative number is an error code) or a payment, or opens the app from a shared
                // message; each opens the entry activity as Android does, with the SDK's Bundle form in the intent
                Bundle form = new Bundle();
                Class<? extends Activity> entry = WXEntryActivity.class;
                if ("show".equals(args[0])) {
                    ShowMessageFromWX.Req shown = new ShowMessageFromWX.Req();
                    shown.message = new WXMediaMessage(new WXAppExtendObject()); // a shared app message
                    shown.message.messageExt = args[1];
                    shown.toBundle(form);
                } else if ("pay".equals(args[0])) {
                    PayResp pay = new PayResp();
                    pay.errCode = Integer.parseInt(args[1]);
                    pay.toBundle(form);
                    entry = WXPayEntryActivity.class;
                } else {
                    SendAuth.Resp login = new SendAuth.Resp();
                    if (args[1].matches("-\\d+")) {
                        login.errCode = Integer.parseInt(args[1]);
                    } else {
                        login.code = args[1];
                    }
                    login.toBundle(form);
                }
                System.out.println("opened " + entry.getSimpleName() + ", finishing "
                        + Host.fromWeChat(entry, form).isFinishing());
                return;
            }
            case "mimc": {
                // mimc message FROM RESOURCE TO BIZTYPE TEXT, mimc group FROM RESOURCE TOPIC BIZTYPE TEXT: the MIMC
                // server delivers TEXT from FROM's RESOURCE to the online users of account TO, or as a message of
                // group TOPIC to the online users
                byte[] text = args[5].getBytes(java.nio.charset.StandardCharsets.UTF_8);
                System.out.println("delivered to " + ("group".equals(args[0])
                        ? MIMCServer.deliverGroup(args[1], args[2], Long.parseLong(args[3]), args[4], text)
                        : MIMCServer.deliver(args[1], args[2], args[3], args[4], text)));
                return;
            }
            case "background":
                controller.pause().stop();
                return;
            case "foreground":
                controller.restart().resume();
                return;
            case "finish":
                controller.pause().stop().destroy();
                return;
            case "store": {
                // store PKG: an app store PKG is installed that opens market:// links
                PackageInfo info = new PackageInfo();
                info.packageName = args[0];
                ShadowPackageManager pm = shadowOf(app.getPackageManager());
                pm.installPackage(info);
                ComponentName store = new ComponentName(args[0], args[0] + ".Store");
                pm.addActivityIfNotPresent(store);
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme("market");
                pm.addIntentFilterForActivity(store, filter);
                return;
            }
            case "started":
                // started: the activities the app started since, each chooser followed by what it offers
                for (Intent i = shadow.getNextStartedActivity(); i != null; i = i.hasExtra(Intent.EXTRA_INTENT)
                        ? i.getParcelableExtra(Intent.EXTRA_INTENT) : shadow.getNextStartedActivity()) {
                    System.out.println("started " + i.toUri(0));
                }
                return;
            case "new": {
                Class<?> type = find(args[0]);
                Object[] values = new Object[args.length - 1];
                for (Constructor<?> c : type.getConstructors()) {
                    if (convert(c, Arrays.copyOfRange(args, 1, args.length), values)) {
                        show(target = c.newInstance(values), false);
                        return;
                    }
                }
                throw new NoSuchMethodException("new " + args[0]);
            }
            default:
        }
        Object receiver;
        String name = word;
        int dot = word.lastIndexOf('.');
        if (dot > 0) {
            receiver = find(word.substring(0, dot));
            name = word.substring(dot + 1);
        } else {
            receiver = target != null && hasMethod(target.getClass(), name) ? target : activity;
        }
        Class<?> type = receiver instanceof Class ? (Class<?>) receiver : receiver.getClass();
        Object[] values = new Object[args.length];
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && convert(m, args, values)) {
                Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : receiver, values);
                if (m.getReturnType() != void.class) {
                    show(result, true);
                }
                return;
            }
        }
        throw new NoSuchMethodException(word + " with " + args.length + " arguments");
    }

    /** The phone's MP3 decoder, played by jump3r's decoding: 16-bit PCM, channels interleaved. */
    private static final class Mp3Codec implements ShadowMediaCodec.CodecConfig.Codec {
        private final MPGLib mpg = new MPGLib();
        private MPGLib.mpstr_tag stream;
        final MP3Data info = new MP3Data();

        Mp3Codec() {
            Common common = new Common();
            de.sciss.jump3r.mpg.Interface frames = new de.sciss.jump3r.mpg.Interface();
            frames.setModules(new VBRTag(), common);
            mpg.setModules(frames, common);
            stream = mpg.hip_decode_init();
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            stream = mpg.hip_decode_init();
        }

        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            short[] left = new short[1152], right = new short[1152];
            out.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int n = mpg.hip_decode1_headers(stream, data, data.length, left, right, info); n > 0;
                    n = mpg.hip_decode1_headers(stream, data, 0, left, right, info)) {
                for (int i = 0; i < n; i++) {
                    out.putShort(left[i]);
                    if (info.stereo == 2) {
                        out.putShort(right[i]);
                    }
                }
            }
        }
    }

    private void show(Object result, boolean keepAsTarget) {
        System.out.println("= " + (result instanceof byte[] ? Arrays.toString((byte[]) result)
                : result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
        if (result != null && !(result instanceof String || result instanceof Number
                || result instanceof Boolean || result.getClass().isArray())) {
            target = result;
        }
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }

    private BluetoothGatt gatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(inRange.get(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static boolean hasMethod(Class<?> type, String name) {
        return Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals(name));
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static String permission(String name) {
        return name.contains(".") ? name : "android.permission." + name;
    }

    private static Intent extras(Intent intent, String[] pairs) {
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            try {
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            } catch (NumberFormatException e) {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        return intent;
    }

    /** Converts the words to the parameter types; false when they don't fit. */
    private boolean convert(Executable m, String[] args, Object[] values) {
        Class<?>[] types = m.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        try {
            for (int i = 0; i < args.length; i++) {
                values[i] = value(types[i], args[i]);
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Object value(Class<?> type, String word) {
        if (word.equals("null") && !type.isPrimitive()) {
            return null;
        }
        if (word.equals("activity") && type.isInstance(activity)) {
            return activity;
        }
        if (type == String.class) {
            return word;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.decode(word);
        }
        if (type == long.class || type == Long.class) {
            return Long.decode(word);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(word);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(word);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!word.equals("true") && !word.equals("false")) {
                throw new IllegalArgumentException(word);
            }
            return Boolean.parseBoolean(word);
        }
        if (type.isEnum()) {
            return Enum.valueOf(type.asSubclass(Enum.class), word);
        }
        if (type == byte[].class) {
            byte[] bytes = new byte[word.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(word.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        if (type.isInterface() && word.equals("proxy")) {
            // As Unity's AndroidJavaProxy: each call the Java side makes is printed.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, a) -> {
                System.out.println("callback " + type.getSimpleName() + "." + method.getName() + " "
                        + (a == null ? "" : Arrays.deepToString(a)));
                Class<?> r = method.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
            });
        }
        throw new IllegalArgumentException(word);
    }
}
