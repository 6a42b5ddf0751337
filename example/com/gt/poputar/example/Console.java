package com.gt.poputar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.gt.poputar.PoputarActivity;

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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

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
                activity.onRequestPermissionsResult(request.requestCode, permissions, results);
                return;
            }
            case "broadcast":
                // broadcast ACTION key=value ...: the system sends a broadcast
                app.sendBroadcast(extras(new Intent(args[0]), Arrays.copyOfRange(args, 1, args.length)));
                return;
            case "result": {
                // result CODE key=value ...: the activity last started for a result answers
                ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                System.out.println("result for " + started.intent + " code " + started.requestCode);
                int code = "ok".equals(args[0]) ? Activity.RESULT_OK
                        : "canceled".equals(args[0]) ? Activity.RESULT_CANCELED : Integer.parseInt(args[0]);
                shadow.receiveResult(started.intent, code,
                        extras(new Intent(), Arrays.copyOfRange(args, 1, args.length)));
                return;
            }
            case "wait":
                // wait MS: time passes while the main looper runs
                for (long end = System.currentTimeMillis() + Long.parseLong(args[0]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                return;
            case "media": {
                // media FILE: the phone's media framework knows FILE, an MP3: its extractor, its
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
                System.out.println("media " + format);
                return;
            }
            case "mic": {
                // mic HZ PEAK: the microphone hears a tone, delivered at the pace it is recorded
                double hz = Double.parseDouble(args[0]), peak = Double.parseDouble(args[1]);
                ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                    long n;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        int rate = record.getSampleRate();
                        for (int i = 0; i < size; i++, n++) {
                            data[offset + i] = (short) (peak * Math.sin(2 * Math.PI * hz * n / rate));
                        }
                        try {
                            Thread.sleep(size * 1000L / rate);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                });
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
