package com.gt.poputar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        ShadowLoadingSoundPool.loadTime = 0;
        return Robolectric.buildActivity(PoputarActivity.class).setup().get();
    }

    /**
     * WeChat's app opens the entry activity as Android opens an activity, with the intent WeChat sends:
     * the SDK's Bundle form of a response or request, through the SDK's channel, with WeChat's token.
     */
    public static Activity fromWeChat(Class<? extends Activity> entry, Bundle form) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = form;
        MMessageActV2.send(app, args);
        return Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup().get();
    }

    /** What Unity received since start, one "object method message" each. */
    public static List<String> sent() {
        return SENT;
    }
}
