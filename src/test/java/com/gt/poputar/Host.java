package com.gt.poputar;

import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: starts the app as Android starts its launcher activity, with the helpers'
 * singletons of an earlier test cleared, and records what Unity receives through
 * UnitySendMessage ("object method message").
 */
public final class Host {

    private static final String[] SINGLETONS = {"Mp3Decoder", "AudioRecordHelper", "ForegroundCallbacks",
            "helper.PermissionHelper", "helper.AliyunNetworkDiagnosis", "helper.GooglePayHelper", "helper.BLEHelper",
            "helper.SoundHelper", "helper.MIMCHelper", "helper.SystemInfoHelper", "helper.FBHelper",
            "helper.MidiDeviceHelper", "helper.VolumeChangeObserverHelper", "helper.WeChatHelper",
            "helper.UnionPayHelper", "helper.AliPayHelper", "helper.PlayerHelper", "helper.PianoRecorderHelper",
            "helper.MarketUtils"};
    private static final List<String> SENT = new CopyOnWriteArrayList<>();

    static {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    SENT.add(line.substring("UnitySendMessage ".length()));
                }
                super.println(line);
            }
        });
    }

    private Host() {
    }

    public static PoputarActivity start() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName("com.gt.poputar." + name);
                for (Field f : type.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == type) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        SENT.clear();
        return Robolectric.buildActivity(PoputarActivity.class).setup().get();
    }

    /** What Unity received since start, one "object method message" each. */
    public static List<String> sent() {
        return SENT;
    }
}
