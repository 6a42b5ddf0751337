/*
 * Drives PoputarActivity's helper jobs under Robolectric and checks their visible effects: log
 * lines from the foreground tracker, playbacks recorded by the shadow SoundPool, PCM and WAV files
 * written to disk, and intents the activity starts. Every test first starts the activity through
 * Host.start(). The timing tests then advance the main looper by fixed amounts so that delayed
 * callbacks run. The recording test installs a timed audio source before it starts the activity,
 * because the shadow recorder reads from that source.
 */
package com.gt.poputar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gt.poputar.helper.SoundHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The activity's own helpers: foreground callbacks, sound effects, piano recording, store page, share. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHelpersTest {

    /**
     * Counts log lines under the activity's tag whose message equals the given text exactly.
     * ShadowLog keeps every line for the whole test, so the counts add up over the test rather
     * than starting again at each check.
     */
    private static long activityLogs(String message) {
        return ShadowLog.getLogsForTag("musiccp_android_log_java:PoputarActivity").stream()
                .filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, so delayed posts
     * such as the background check fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background only when no activity resumes shortly after the pause; nothing after onDestroy. */
    @Test
    public void activityHearsBackgroundAndForegroundUntilDestroyed() {
        // Starting the activity is itself the first foreground transition, which is why one
        // onBecameForeground is logged before any pause.
        PoputarActivity a = Host.start();
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        assertEquals(1, activityLogs("onBecameForeground"));
        ins.callActivityOnPause(a);
        idle(100);
        // A resume 100 ms after the pause cancels the pending background report, and none arrives
        // even after 1000 ms more.
        ins.callActivityOnResume(a);
        idle(1000);
        assertEquals(0, activityLogs("onBecameBackground"));
        ins.callActivityOnPause(a);
        ins.callActivityOnStop(a);
        // With no resume, 600 ms after the pause is long enough for the background report.
        // Together with the case above, this puts the delay somewhere between 100 and 600 ms.
        idle(600);
        assertEquals(1, activityLogs("onBecameBackground"));
        ins.callActivityOnRestart(a);
        ins.callActivityOnStart(a);
        ins.callActivityOnResume(a);
        // Coming back from the stop reports foreground again, which makes two.
        assertEquals(2, activityLogs("onBecameForeground"));

        ins.callActivityOnPause(a);
        ins.callActivityOnStop(a);
        ins.callActivityOnDestroy(a);
        idle(600);
        // Another activity starts after the destroy, yet the activity's totals below stay as they
        // were, so the destroyed activity no longer hears the callbacks.
        Robolectric.buildActivity(Activity.class).setup();
        // The callbacks themselves logged background twice, once after each stop, while the
        // activity heard only the first.
        assertEquals(2, ShadowLog.getLogsForTag("musiccp_android_log_java:ForegroundCallbacks").stream()
                .filter(l -> l.msg.equals("became background")).count());
        assertEquals(2, activityLogs("onBecameForeground"));
        assertEquals(1, activityLogs("onBecameBackground"));
    }

    /** An asset plays; a missing one doesn't; pan, gain, the clamped volume, pitch and loop reach the pool. */
    @Test
    public void effectsPlayWithPanGainAndClampedVolume() throws Exception {
        Host.start();
        // After a preload, playing the same asset name returns a positive stream id. An unknown
        // asset returns 0.
        PoputarActivity.preloadEffect("click.wav");
        assertTrue(PoputarActivity.playEffect("click.wav", false, 1, 0, 1) > 0);
        assertEquals(0, PoputarActivity.playEffect("missing.wav", false, 1, 0, 1));

        // This is a path outside the assets. After the path, the arguments are loop, pitch, pan
        // and gain, as the expected playbacks below bear out.
        String file = "/sdcard/note.ogg";
        PoputarActivity.setEffectsVolume(0.5f);
        PoputarActivity.playEffect(file, false, 1, -0.5f, 1);
        // A volume of 2 is out of range and is clamped to 1, as the volumes in the second playback
        // show.
        PoputarActivity.setEffectsVolume(2);
        PoputarActivity.playEffect(file, true, 2, 0, 1);
        PoputarActivity.playEffect(file, false, 1, 1, 0.5f);

        // The pool is reached through SoundHelper's private static pSound, so the shadow can list
        // what was played for each path.
        Field f = SoundHelper.class.getDeclaredField("pSound");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf(((PoputarSound) f.get(null)).soundPool);
        List<ShadowSoundPool.Playback> plays = pool.getPathPlaybacks(file);
        assertEquals(3, plays.size());
        // Playback fields are sound id, left, right, priority, loop and rate. Worked example:
        // volume 0.5, pan -0.5 and gain 1 give left 0.5 and right 0.5 × (1 − 0.5) = 0.25.
        assertEquals(new ShadowSoundPool.Playback(plays.get(0).soundId, 0.5f, 0.25f, 1, 0, 1), plays.get(0));
        // Clamped volume 1 with pan 0 gives 1 on both sides. Loop true becomes -1, which SoundPool
        // treats as endless, and pitch 2 becomes rate 2.
        assertEquals(new ShadowSoundPool.Playback(plays.get(0).soundId, 1, 1, 1, -1, 2), plays.get(1));
        // Pan 1 silences the left side and gain 0.5 halves the right: 1 × 0.5 = 0.5. All three
        // plays share the first sound id, so the path keeps a single id across plays.
        assertEquals(new ShadowSoundPool.Playback(plays.get(0).soundId, 0, 0.5f, 1, 0, 1), plays.get(2));
    }

    /** An effect played while its preload still loads plays once loaded; the asset's descriptor is closed. */
    @Test
    public void effectPlayedWhileLoadingPlaysOnceLoaded() {
        Host.start();
        // Each load is made to take 100 ms, so the preload is still pending when play is called.
        ShadowLoadingSoundPool.loadTime = 100;
        PoputarActivity.preloadEffect("click.wav");
        // This is checked right after preloadEffect returns, while the load is still running.
        assertFalse(ShadowLoadingSoundPool.asset.valid());
        // A play during the load returns 0 instead of a stream id, but the play is kept, not
        // dropped.
        assertEquals(0, PoputarActivity.playEffect("click.wav", false, 1, 0, 1));
        idle(100);
        // Once the 100 ms pass, the kept play runs and its log line names stream 1.
        assertTrue(ShadowLog.getLogsForTag("musiccp_android_log_java:PoputarSound").stream()
                .anyMatch(l -> l.msg.contains(" stream 1 ")));
    }

    /** The PCM grows with the recording time; a second start is refused; the WAV is the PCM plus its header. */
    @Test
    public void pianoRecordGrowsWithTimeAndConvertsToWav() throws Exception {
        // Each read sleeps for as long as the requested bytes would take at 88200 bytes per second
        // (44100 Hz × 2 bytes, 16-bit mono), so the file grows with wall time. For example, 4410
        // bytes take 50 ms.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the read with no bytes.
                    return 0;
                }
                return size;
            }
        });
        PoputarActivity a = Host.start();
        File dir = Files.createTempDirectory("piano").toFile();
        String shortPcm = dir + "/s.pcm", pcm = dir + "/p.pcm", wav = dir + "/p.wav";
        // A start followed at once by a stop gives a short reference file.
        assertTrue(a.startPianoRecord(shortPcm));
        a.stopPianoRecord();
        assertTrue(a.startPianoRecord(pcm));
        // A second start while the first recording is still running is refused.
        assertFalse(a.startPianoRecord(dir + "/other.pcm"));
        Thread.sleep(1000);
        a.stopPianoRecord();
        long length = new File(pcm).length();
        // One second of recording yields more bytes than the near-instant recording.
        assertTrue(length > new File(shortPcm).length());

        assertTrue(a.pcmToWav(wav, pcm));
        byte[] bytes = Files.readAllBytes(new File(wav).toPath());
        // The WAV is the PCM bytes placed after a 44-byte header.
        assertEquals(length + 44, bytes.length);
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Tags at offset 0, at offsets 8 to 16 and at offset 36 spell RIFF, WAVEfmt and data.
        assertEquals("RIFFWAVEfmt data", new String(bytes, 0, 4) + new String(bytes, 8, 8) + new String(bytes, 36, 4));
        // The RIFF chunk size is the file length minus 8, that is (44 − 8) + length.
        assertEquals(36 + length, h.getInt(4));
        // Format 1 (PCM), one channel, 44100 Hz, a byte rate of 44100 × 1 × 2 = 88200 and 16 bits
        // per sample, followed by a data size equal to the PCM length.
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        assertEquals(88200, h.getInt(28));
        assertEquals(16, h.getShort(34));
        assertEquals(length, h.getInt(40));
        // A missing PCM file makes the conversion return false.
        assertFalse(a.pcmToWav(dir + "/q.wav", dir + "/none.pcm"));
    }

    /**
     * Registers a store package with one activity that answers ACTION_VIEW on the market scheme in
     * the default category. That is what an implicit view intent needs in order to resolve.
     */
    private static void installStore(Activity a, String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.installPackage(info);
        ComponentName store = new ComponentName(pkg, pkg + ".Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
    }

    /** No store: false. Any store: its page for this app. Google Play installed: aimed at it. */
    @Test
    public void openMarketPrefersGooglePlayAndFailsWithoutStore() throws Exception {
        PoputarActivity a = Host.start();
        // With no store installed, openMarket returns false and starts nothing.
        assertFalse(a.openMarket());
        assertNull(shadowOf(a).getNextStartedActivity());

        installStore(a, "com.other.store");
        assertTrue(a.openMarket());
        Intent any = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.gt.musicalcp", any.getDataString());
        // With only some other store installed, the intent names no package, so the system picks
        // the handler.
        assertNull(any.getPackage());

        installStore(a, "com.android.vending");
        assertTrue(a.openMarket());
        // getNextStartedActivity consumes each started intent, so this reads only the intent from
        // the third call.
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getPackage());
    }

    /**
     * The chooser carries the first argument as its title and wraps an ACTION_SEND whose subject
     * and text are the second and third arguments.
     */
    @Test
    public void shareAppStartsShareSheetWithTitleAndUrl() {
        PoputarActivity a = Host.start();
        a.ShareApp("Share", "MySong", "https://127.0.0.1/app");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("MySong", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://127.0.0.1/app", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
