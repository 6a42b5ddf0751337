/*
 * Runs Mp3Decoder's decode, PCM play, mix-to-MP3 and MP3 play jobs, and AudioRecordHelper's
 * recording, echo cancellation and compose, under Robolectric. Each job is checked through three
 * outputs: the messages Host.sent() collects, the lines ShadowLog keeps under the decoder's tag,
 * and files left in a per-test temporary folder. Input audio is built on the fly by tone and
 * constant as little-endian 16-bit samples, and record feeds the recorder a synthetic 440 Hz
 * microphone through ShadowAudioRecord. The jobs end on other threads, so each step waits with
 * await, which polls Host.sent() while advancing the main looper. Tests clear Host.sent() before
 * starting a job whose end message was already seen.
 */
package com.gt.poputar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** Mp3Decoder's and AudioRecordHelper's jobs, through the native stand-in (stubs/native/dsp.c). */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    /**
     * Fresh for each test and removed after it, so files from one test never feed another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Root of that folder, taken again before each test; every generated input and every output
     * path sits in it.
     */
    private File dir;
    /**
     * Counts every sample the fake microphone has produced. It is both the tone's time index, so
     * the phase runs on across reads, and the ceiling for how many samples the recording file can
     * hold.
     */
    private final AtomicLong micSamples = new AtomicLong();

    @Before
    public void folder() {
        dir = folder.getRoot();
    }

    /**
     * The decode sends "mixEvent 0" when it ends, whether the codec succeeded or threw; only the
     * first half checks the output bytes.
     */
    @Test
    public void decodeMp3WritesWhatTheHostDecoderGivesThenMixEvent0() throws Exception {
        Host.start();
        // Peak 0 gives 6000 zero bytes; the content does not matter, since the codec returns its
        // input.
        File mp3 = tone("song.mp3", 3000, 1, 0);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // the host's decoder is Robolectric's default one, which hands on what it is given
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, Files.readAllBytes(mp3.toPath()));
        Mp3Decoder.decodeMp3(mp3.getPath(), dir + "/out.pcm");
        await("Mp3Decoder mixEvent 0");
        // Since the codec passes input through, out.pcm must equal the extracted track byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(new File(dir, "out.pcm").toPath()));

        // a decoder that fails on each buffer ends the decode
        Host.sent().clear();
        // Both buffers are 512 bytes and the codec callback throws on every one; the test only
        // asks that the decode still ends with its event.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            throw new IllegalStateException("codec error");
        }));
        Mp3Decoder.decodeMp3(mp3.getPath(), dir + "/out.pcm");
        await("Mp3Decoder mixEvent 0");
    }

    /** A missing file after a good decode takes the decoder's not-audio exit. */
    @Test
    public void decodeOfAMissingFileAfterAGoodOneLogsNotAudio() throws Exception {
        Host.start();
        File mp3 = tone("song.mp3", 3000, 1, 0);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), Files.readAllBytes(mp3.toPath()));
        Mp3Decoder.decodeMp3(mp3.getPath(), dir + "/out.pcm");
        await("Mp3Decoder mixEvent 0");
        // No end event is awaited here; the missing file is seen only by its log line.
        Mp3Decoder.decodeMp3(dir + "/none.mp3", dir + "/none.pcm");
        boolean notAudio = false;
        // Polls for up to 6000 × 10 ms, one minute, for the not-audio line under the decoder's log
        // tag.
        for (int i = 0; i < 6000 && !notAudio; i++) {
            Thread.sleep(10);
            notAudio = ShadowLog.getLogsForTag("musiccp_android_log_java:Mp3Decoder").stream()
                    .anyMatch(l -> l.msg.equals("不是音频文件 end !"));
        }
        assertTrue(notAudio);
    }

    @Test
    public void playPcmRisesTo100PauseHoldsResumeFreesStopEnds() throws Exception {
        Host.start();
        String song = tone("song.pcm", 88200, 440, 8000).getPath(), user = tone("user.pcm", 44100, 300, 8000).getPath();
        Mp3Decoder.playPCM(song, user, 2, 1, 44100, 0, 0);
        await("Mp3Decoder mixEvent 1");
        // Each progress report is the text after the prefix, read as a percent; the first must be
        // below 100, the last exactly 100, and none may fall.
        List<Integer> percents = sent("Mp3Decoder notifyPCMPlayPercent ").stream().map(Integer::valueOf).collect(Collectors.toList());
        assertTrue(percents.get(0) < 100 && percents.get(percents.size() - 1) == 100);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i - 1) <= percents.get(i));
        }

        Host.sent().clear();
        // held long enough for the waiting loop to be compiled: the flags must still be seen
        playPaused(song, user);
        // During the 1.5 s hold no Mp3Decoder message may arrive, so a play started while paused
        // neither reports progress nor ends.
        assertTrue(sent("Mp3Decoder").isEmpty());
        Mp3Decoder.resumePCM();
        await("Mp3Decoder mixEvent 1");
        // After the resume the play runs on, and its reports pass through 50.
        assertTrue(sent("Mp3Decoder notifyPCMPlayPercent ").contains("50"));

        Host.sent().clear();
        playPaused(song, user);
        // Stopping a held play still ends it with mixEvent 1, with 100 as its only report;
        // afterwards isPCMPlaying is false.
        Mp3Decoder.stopPCMPlaying();
        await("Mp3Decoder mixEvent 1");
        assertEquals(List.of("100"), sent("Mp3Decoder notifyPCMPlayPercent "));
        assertFalse(Mp3Decoder.isPCMPlaying());

        // a reset to 0 and 0 plays both files again from their starts
        ShadowLog.clear();
        Host.sent().clear();
        // Pausing first holds the new play at its start, and skip 50 starts it part-way, so the
        // reset below has something to undo.
        Mp3Decoder.pausePCM();
        Mp3Decoder.playPCM(song, user, 2, 1, 44100, 0, 50);
        // Waits for the job to be running, so the reset meets a live play.
        while (!Mp3Decoder.isPCMPlaying()) {
            Thread.sleep(10);
        }
        Mp3Decoder.resetPCMPlay(0, 0);
        Mp3Decoder.resumePCM();
        await("Mp3Decoder mixEvent 1");
        // 88200 and 44100 are the positions a play gets with no skip and no offset, as the volume
        // test's 88200 + 98784 and 44100 ± 884 show.
        assertEquals(Arrays.asList("playPCM channel1.position()=88200", "playPCM channel2.position()=44100"),
                ShadowLog.getLogsForTag("musiccp_android_log_java:Mp3Decoder").stream().map(l -> l.msg)
                        .filter(m -> m.startsWith("playPCM channel")).collect(Collectors.toList()).subList(0, 2));
    }

    /** Equal channel counts mix sample by sample, a doubled source clamps, and a failed play closes its files. */
    @Test
    @Config(shadows = ShadowWritingAudioTrack.class)
    public void playPcmMixesEqualChannelsClampsLoudSamplesAndClosesFilesOnError() throws Exception {
        Host.start();
        // Both files hold 88200 samples of 1000, so every mixed sample comes out the same.
        File song = constant("song.pcm", 88200, 1000), user = constant("user.pcm", 88200, 1000);
        // 0.5 is doubled to 1 and the user gets 2 − 1 = 1, so both files mix at full level;
        // 1000000 >> 16 is 15, hence 1985.
        Mp3Decoder.setSrcVollum(0.5f);
        Mp3Decoder.playPCM(song.getPath(), user.getPath(), 2, 2, 44100, 0, 0);
        await("Mp3Decoder mixEvent 1");
        // 1000 + 1000 - (1000 * 1000 >> 16)
        assertEquals(Set.of((short) 1985), written());

        Host.sent().clear();
        // Cleared so written() sees only the frames of the next play.
        ShadowWritingAudioTrack.written.clear();
        Mp3Decoder.setSrcVollum(1);
        // setSrcVollum(1) makes the song's volume 2 and the user's 0, so 20000 doubles to 40000,
        // past the 16-bit maximum, and every written sample clamps to 32767.
        Mp3Decoder.playPCM(constant("loud.pcm", 88200, 20000).getPath(), constant("quiet.pcm", 44100, 0).getPath(), 2, 1, 44100, 0, 0);
        await("Mp3Decoder mixEvent 1");
        assertEquals(Set.of((short) 32767), written());

        Host.sent().clear();
        // The user file is missing; the play must still send its end event.
        Mp3Decoder.playPCM(song.getPath(), dir + "/none.pcm", 2, 1, 44100, 0, 0);
        await("Mp3Decoder mixEvent 1");
        // No open descriptor of this process may resolve to the song file, so the failed play
        // leaves it closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(song.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    /** Volumes always sum to 2 with input clamped to [0,1]; skips round to 1764 and 884 bytes. */
    @Test
    public void mixVolumesSplitAndClampAndSkipsRound() throws Exception {
        Host.start();
        // 500000 song samples are 1,000,000 bytes, the base of the 10% skip below; the user file
        // is half as long.
        String song = tone("song.pcm", 500000, 440, 8000).getPath(), user = tone("user.pcm", 250000, 300, 8000).getPath();
        Mp3Decoder.setSrcVollum(0.25f);
        // 0.25 is logged as 0.5, and the user gets 2 − 0.5 = 1.5; the first 27 characters hold
        // just the two volume fields.
        assertEquals("srcVollum=0.5 dstVollum=1.5", play(song, user, 0, 0, "playPCM srcVollum=").get(0).substring(0, 27));
        // 3 clamps to 1, so the song's volume is 2.0 and nothing is left for the user.
        Mp3Decoder.setSrcVollum(3);
        assertEquals("srcVollum=2.0 dstVollum=0.0", play(song, user, 0, 0, "playPCM srcVollum=").get(0).substring(0, 27));
        // A negative user volume clamps to 0 and leaves the split at 2.0 and 0.0.
        Mp3Decoder.setdstVollum(-1);
        assertEquals("srcVollum=2.0 dstVollum=0.0", play(song, user, 0, 0, "playPCM srcVollum=").get(0).substring(0, 27));

        // 10% of 1,000,000 bytes is 98784 after rounding; the user skips half of it plus 2*500 rounded to 884
        assertEquals(Arrays.asList("channel1.position()=186984", "channel2.position()=94376"),
                play(song, user, 500, 10, "playPCM channel").subList(0, 2));
        // small offsets still move by 884 bytes; a negative one delays the user by that much
        assertEquals("channel2.position()=44984", play(song, user, 100, 0, "playPCM channel2").get(0));
        // 44100 − 884 = 43216, the mirror of 44100 + 884 = 44984 above; 98784 above is 56 × 1764.
        assertEquals("channel2.position()=43216", play(song, user, -500, 0, "playPCM channel2").get(0));
    }

    @Test
    public void mixToMp3WritesTheMixAsMp3ThenMixEvent2() throws Exception {
        Host.start();
        // The song has 176400 samples against the user's 44100, so the user's file is the shorter
        // one that ends the mix.
        File song = tone("song.pcm", 88200 * 2, 440, 8000), user = tone("user.pcm", 44100, 300, 8000);
        Mp3Decoder.mixToMp3(song.getPath(), user.getPath(), dir + "/mix.mp3", 0.5f, 0.5f, 0);
        await("Mp3Decoder mixEvent 2");
        // a second of 128 kbit/s: the mix ends with the shorter file
        assertMp3(new File(dir, "mix.mp3"), 16000);
    }

    @Test
    public void playMp3PlaysLocalFileToItsEndThenMixEvent5() throws Exception {
        Host.start();
        // Peak 0 gives a file of zeros; the shadow player plays by the registered duration, not by
        // the bytes.
        File mp3 = tone("song.mp3", 1000, 1, 0);
        // MediaInfo gives a 1000 ms duration and no preparation delay, keyed by the file's file:
        // URI string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(mp3).toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Mp3Decoder.playMp3(mp3.getPath(), 0);
        await("Mp3Decoder mixEvent 5");
        // More than two percent reports must arrive before the end event.
        assertTrue(sent("Mp3Decoder notifyPCMPlayPercent ").size() > 2);

        // a seek asked once is made once, and playing goes on from there
        Host.sent().clear();
        // The percent is set before play starts; a first report at or above 50 shows play began
        // from the seek.
        Mp3Decoder.setMp3Percent(50);
        Mp3Decoder.playMp3(mp3.getPath(), 0);
        await("Mp3Decoder mixEvent 5");
        assertTrue(Integer.parseInt(sent("Mp3Decoder notifyPCMPlayPercent ").get(0)) >= 50);

        // a stream that can't be reached ends at once
        Host.sent().clear();
        // Registering an IOException for the URL makes the player's data source step throw it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/none.mp3"), new IOException("unreachable"));
        Mp3Decoder.playMp3("http://127.0.0.1:1/none.mp3", 0);
        // Checked with no await or idle: the end event is already in Host.sent() when playMp3
        // returns, and it is the only message.
        assertEquals(List.of("Mp3Decoder mixEvent 5"), Host.sent());
    }

    @Test
    public void recordingReportsFramesWritesPcmAndComposesMp3() throws Exception {
        Host.start();
        AudioRecordHelper recorder = record(null, 1200);
        List<String> frames = sent("AudioRecordHelper fftw ");
        assertTrue(frames.size() > 3);
        // Frame reports are numbered 0, 1, 2 … in order, and each level must be within 100 of
        // 8000/√2 ≈ 5657, the RMS of a sine with peak 8000.
        for (int i = 0; i < frames.size(); i++) {
            String[] f = frames.get(i).split(" ");
            assertEquals(i, Integer.parseInt(f[0]));
            assertEquals(8000 / Math.sqrt(2), Float.parseFloat(f[1]), 100);
        }
        // all that was read, but for a read in flight when it stopped
        long written = new File(dir, "RecordingRoom.pcm").length() / 2, read = micSamples.get();
        // written counts samples, two bytes each; it may lag the microphone by up to 12000
        // samples, a quarter second at 48000 Hz.
        assertTrue(written <= read && written >= read - 12000);
        byte[] pcm = Files.readAllBytes(new File(dir, "RecordingRoom.pcm").toPath());
        // Bytes 14 and 15 form sample 7 in little-endian order; matching the microphone's sample
        // at index 7 shows the file starts with the first sample read, with no header.
        assertEquals((short) (8000 * Math.sin(2 * Math.PI * 440 * 7 / 48000)), (short) (pcm[14] & 0xFF | pcm[15] << 8));

        // Threads alive before StartCompose are remembered, so only threads that appear after the
        // call are joined, each for up to a minute.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        recorder.StartCompose(0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(60000);
            }
        }
        // 16000 bytes a second is 128 kbit/s, and written samples over 48000 a second give the
        // length, e.g. 57600 samples → 1.2 s → 19200 bytes.
        assertMp3(new File(dir, "RecordingRoom.mp3"), written * 16000 / 48000);
    }

    @Test
    public void echoCancellationReadsTheReferenceFromItsStartAsFramesGoBy() throws Exception {
        Host.start();
        // 44 / 2 samples fill the first 44 bytes, then 8000 × 5 samples follow; the peak is 4000,
        // half the microphone's.
        File ref = tone("ref.wav", 44 / 2 + 8000 * 5, 300, 4000);
        record(helper -> helper.setAEC(ref.getPath(), 500, false), 1200);
        List<String> frames = sent("AudioRecordHelper fftw ");
        int last = 500;
        // Every frame keeps the microphone's level, and its fourth field starts at 500 or above
        // and never decreases.
        for (String frame : frames) {
            String[] f = frame.split(" ");
            assertEquals(8000 / Math.sqrt(2), Float.parseFloat(f[1]), 100);
            assertTrue(Integer.parseInt(f[3]) >= last);
            last = Integer.parseInt(f[3]);
        }
        // Over n frames the fourth field must grow by at least 128 a frame from 500, e.g. 10
        // frames → at least 1780.
        assertTrue(frames.size() > 3 && last >= 500 + 128 * frames.size());
    }

    /** Once a short echo reference is used up, frames go on at the plain rate and stopRecord ends. */
    @Test
    public void recordingGoesOnAfterTheEchoReferenceRunsOut() throws Exception {
        Host.start();
        // Only 2000 samples follow the first 44 bytes, so the reference runs out long before the
        // 3000 ms recording does.
        File ref = tone("ref.wav", 44 / 2 + 8000 / 4, 300, 4000);
        record(helper -> helper.setAEC(ref.getPath(), 0, false), 3000);
        assertTrue(sent("AudioRecordHelper fftw ").size() > 15); // 128 ms a frame: about 23
    }

    /** A recording stopped before the delay could be found, or whose file can't be made, ends all its threads. */
    @Test
    public void recordingStoppedEarlyEndsItsThreads() throws Exception {
        Host.start();
        // The path names a directory that was never created, so the recording file can't be made;
        // stopped after 300 ms.
        record(helper -> helper.setRecorderPath(dir + "/none"), 300);
        File ref = tone("ref.wav", 44 / 2 + 8000 * 5, 300, 4000);
        // true as setAEC's third argument, and stopped after only 300 ms.
        record(helper -> helper.setAEC(ref.getPath(), 0, true), 300);
        boolean running = true;
        // Polls for up to 2 s until no thread's stack holds a frame of AudioRecordHelper or its
        // nested classes.
        for (int i = 0; i < 200 && running; i++) {
            Thread.sleep(10);
            running = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(f -> f.getClassName().startsWith(AudioRecordHelper.class.getName()));
        }
        assertFalse(running);
    }

    @Test
    public void getRecPlayTimeReportsRecordedTimeAndPlayerPosition() throws Exception {
        PoputarActivity activity = Host.start();
        File song = tone("bgm.mp3", 1000, 1, 0);
        // A 60 s duration keeps the background player going well past the 2 s below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        int player = activity.initBGM(song.getPath(), false);
        activity.playBGM(player);
        // Advancing the main looper's clock by 2000 ms moves the shadow player's position to at
        // least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        AudioRecordHelper.setExo(player, 47, 1047, 0);
        // getRecPlayTime is called from the setup hook, before startRecord; its report is read
        // after the recording stops.
        record(helper -> AudioRecordHelper.getRecPlayTime(), 800);
        String[] times = sent("AudioRecordHelper notifyRecPlay ").get(0).split(" ");
        // The first field comes in 250 ms steps and is at least one step; the second covers the 2
        // s already played.
        assertEquals(0, Integer.parseInt(times[0]) % 250);
        assertTrue(Integer.parseInt(times[0]) >= 250 && Integer.parseInt(times[1]) >= 2000);
    }

    /** Records the microphone's 440 Hz tone at 48000 Hz for ms into dir, set up by setup. */
    private AudioRecordHelper record(java.util.function.Consumer<AudioRecordHelper> setup, long ms) throws Exception {
        // Each read fills size samples of a 440 Hz tone of peak 8000 at 48000 Hz, then sleeps size
        // / 48 ms, the real time those samples take, so reads pace like a live microphone; 2048
        // samples sleep 42 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * micSamples.getAndIncrement() / 48000));
                }
                try {
                    Thread.sleep(size / 48);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        AudioRecordHelper recorder = AudioRecordHelper.getInstance();
        assertTrue(recorder.init(48000, 2048));
        recorder.setRecorderPath(dir.getPath());
        recorder.setRecordStart();
        // setup runs after the path and start mark are set and before startRecord, so it can
        // replace the path or add echo cancellation.
        if (setup != null) {
            setup.accept(recorder);
        }
        recorder.startRecord();
        // Idles the main looper every 10 ms for ms of real time, so work posted there during the
        // recording runs.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        recorder.stopRecord();
        // Returns only after the stop report, so later checks see a finished recording.
        await("AudioRecordHelper notifyStop");
        return recorder;
    }

    private static void playPaused(String song, String user) throws InterruptedException {
        // Pausing first makes the new play start held.
        Mp3Decoder.pausePCM();
        Mp3Decoder.playPCM(song, user, 2, 1, 44100, 0, 0);
        while (!Mp3Decoder.isPCMPlaying()) {
            Thread.sleep(10);
        }
        // Holds 1.5 s with the play paused, so callers can check that nothing was sent.
        Thread.sleep(1500);
    }

    /** The log lines of one playPCM that start with prefix, without "playPCM ". */
    private List<String> play(String song, String user, int offset, int skip, String prefix) throws Exception {
        ShadowLog.clear();
        Host.sent().clear();
        Mp3Decoder.playPCM(song, user, 2, 1, 44100, offset, skip);
        await("Mp3Decoder mixEvent 1");
        // substring(8) drops "playPCM " with its space.
        return ShadowLog.getLogsForTag("musiccp_android_log_java:Mp3Decoder").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).map(m -> m.substring(8)).collect(Collectors.toList());
    }

    /** A file of 16-bit samples of one value. */
    private File constant(String name, int samples, int value) throws IOException {
        // Two bytes a sample, little-endian, as in tone.
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (data.hasRemaining()) {
            data.putShort((short) value);
        }
        return Files.write(new File(dir, name).toPath(), data.array()).toFile();
    }

    /** The sample values written to the AudioTrack. */
    private static Set<Short> written() {
        Set<Short> values = new HashSet<>();
        // Collects distinct values from every recorded frame, so a constant mix yields a
        // one-element set.
        for (short[] frame : ShadowWritingAudioTrack.written) {
            for (short v : frame) {
                values.add(v);
            }
        }
        return values;
    }

    /** A file of 16-bit samples of a tone. */
    private File tone(String name, int samples, double hz, double peak) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // The time base is always 44100 Hz, whatever rate the file is later read at; with peak
            // 0 every sample is 0.
            data.putShort((short) (peak * Math.sin(2 * Math.PI * hz * i / 44100)));
        }
        return Files.write(new File(dir, name).toPath(), data.array()).toFile();
    }

    private static void assertMp3(File mp3, long bytes) throws IOException {
        byte[] data = Files.readAllBytes(mp3.toPath());
        // The first 11 bits must all be set, the MPEG audio frame sync, so the file starts
        // straight with a frame.
        assertTrue((data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0);
        // The size must be within a tenth plus 1000 bytes, e.g. 16000 ± 2600.
        assertEquals(bytes, data.length, bytes / 10 + 1000);
    }

    private static List<String> sent(String prefix) {
        // Keeps Host.sent() messages that start with prefix and returns the text after it.
        return Host.sent().stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    /** Runs the main looper until Unity received message, at most a minute. */
    private static void await(String message) throws InterruptedException {
        // Up to 6000 rounds of 10 ms, one minute; idleFor also advances the looper's clock, so
        // delayed posts run.
        for (int i = 0; i < 6000 && sent(message).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fails naming the message that never came.
        assertFalse(message, sent(message).isEmpty());
    }
}
