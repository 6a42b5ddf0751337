/*
 * Captures microphone audio through AudioRecord, optionally writes the raw samples to a PCM file,
 * resamples them to 8000 Hz when the input rate differs, and runs them through native echo
 * cancellation against a reference signal before handing fixed-size float frames to the native
 * fftw call. Three threads share the state: a reader thread that pulls from AudioRecord and
 * realigns indexes to the background-music position, a processing thread woken through a shared
 * lock, and an optional delay-detection thread. Callers run init, then setAEC, setRecorderPath or
 * setExo, then startRecord, and finally stopRecord. StartCompose converts the PCM file afterwards.
 */
package com.gt.poputar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Several fields are static, so playerIndex, playerOffset and the offset flags set through setExo
 * are shared by every instance. They are reset only when a reader thread ends.
 */
public class AudioRecordHelper {

    /**
     * Created in init and stopped, released and nulled by the reader thread when it exits. Both
     * worker loops end once it becomes null.
     */
    private AudioRecord audioRecord;
    /**
     * buffer_size is the caller's block size for 8000 Hz data. buffer48k_size is the same time
     * span scaled to sampleRate and raised to at least getMinBufferSize.
     */
    private int buffer_size, buffer48k_size, sampleRate;
    private String recordPath, testPcmMic, testPcmRef;
    OutputStream os;
    BufferedOutputStream bos;
    DataOutputStream dos;
    /**
     * readNums is the sample count handed from the reader thread to the processing thread inside
     * the shared lock. recordReadNum holds the last AudioRecord.read result, which the reader may
     * trim during realignment.
     */
    private volatile int readNums, recordReadNum;
    /**
     * Set with each notify of the shared lock and cleared by the processing thread when it takes
     * the wakeup, under that lock.
     */
    private boolean wakeupPending;
    /**
     * One analysis frame of buffer_size/2 samples, filled up to fdataIndex and passed to fftw
     * whenever it is full.
     */
    private float[] fdata;
    private int fdataIndex, min_size;
    private boolean isRunning, isPausing, isRecording, needAEC, needRecord, fromResume;
    /**
     * Set by the delay thread once a delay was found while the player reported a positive
     * position. The reader thread then derives playerOffset once.
     */
    private volatile boolean delayDetectedCompleted;
    /**
     * TenMecLength is the sample count of each echo-cancellation chunk. AecBufIdx is where
     * processed samples start inside delayBuffer. buffIndexFrameLength is the millisecond span one
     * micBuffIndex step stands for in the alignment divisions.
     */
    public final static int TenMecLength = 80, AecBufIdx = 8192, DelayBufferLength = 24576, buffIndexFrameLength = 128;
    /**
     * resampBufIdx is the offset in the audio array where raw input waits for resampling, while
     * resampled output is written from index 0. InRecDataLength sizes that array.
     */
    public final static int resampBufIdx = 1024*2, InRecDataLength = 20480;

    /**
     * Raw microphone samples sit from index 0 up to delayDataIndex. Echo-cancelled output sits
     * from AecBufIdx up to AecBufIdx + aecDataIndex.
     */
    private short[] delayBuffer = new short[DelayBufferLength];
    private volatile int delayDataIndex;
    /**
     * audioDataIndex counts ready 8000 Hz samples at the start of the audio array. resampDataIndex
     * counts raw samples still waiting at resampBufIdx.
     */
    private volatile int audioDataIndex = 0, resampDataIndex = 0;
    /**
     * aecDataIndex counts processed samples waiting at AecBufIdx. micBuffIndex counts frames
     * delivered to fftw, and the alignment code overwrites it with a frame position derived from
     * the player time.
     */
    private int aecDataIndex, micBuffIndex;
    /**
     * Fixed 1024-sample window copied out of delayBuffer for each aecDelayByFrame or
     * recordAECHeader call.
     */
    private short[] aecBuffer = new short[1024];
    /**
     * Start of the next detection window in delayBuffer. It advances by 512 after each failed
     * attempt.
     */
    private volatile int lastAecTestStart = 0;
    private volatile long lastRecordReadTime = 0;
    private int lastMicDelay = 0;
    /**
     * -1 means no delay is known yet. The processing thread, the reader thread and setExternDelay
     * all test it with >= 0.
     */
    private volatile int micDelay;
    private int refSigStart;
    /**
     * usePlayerOffset and gotPlayerOffset are switched on by setExo. reqOnRecPlay is raised by
     * getRecPlayTime and cleared after one notifyRecPlay.
     */
    private static boolean usePlayerOffset, gotPlayerOffset, reqOnRecPlay;
    private boolean playerIndexAligned = false;
    private static int playerIndex = -1;
    /**
     * Default offsets, replaced by setExo. All are in milliseconds where they enter the
     * playerOffset and seek formulas.
     */
    private static long playerOffset = -1, refSigOffset = 1047, srcSigOffset = 47;
    private boolean checkDelay, micIndexChanged;
    private long lastRecordSetTime;
    private long changedMicMiliSec;
    private long totalRecNum;
    private int detectIndex;
    private BroadcastReceiver headsetReceiver;

    public AudioRecordHelper() {
    }

    /**
     * The Java side fixes only the call order for these natives. initAec runs in startRecord
     * before any processing, and releaseAEC runs when the processing thread ends. initResampler
     * runs in init and releaseResampler runs at the end. initLame must precede PCMtoMp3.
     */
    public static native void initAec(String refSigPath, int refSigStart);

    public static native void PCMtoMp3(String pcmPath, String mp3Path, int micDelay);

    public static native int aecDelayByFrame(short[] buffer, int lower);

    public static native int getRefBuf(short[] buffer);

    public static native void delaytimecall(int start, int leng, int playtime);

    public static native void fftw(float[] sigDst, boolean rate);

    public static native void processBuffer(short[] sigSrc, short[] sigDst);

    public static native void recordAECHeader(short[] buffer, int length);

    public static native int aecDelay(short[] buffer);

    public static native void checkKeepingData();

    public static native void closeKeepingData();

    public static native void notifyHeadSet(boolean plugin);

    public static native void notifyStart();

    public static native void notifyStop();

    public static native void notifyRecPlay(int currentTimeMs, int bgmTime);

    public static native void notifyMgrFirstRun(int status);

    public static native void exoCallBack(int offset);

    public static native void releaseAEC();

    public static native void exoOffsetGot(long offset);

    public static native void setMicTestOut(String testMic);//test function

    public static native void setRefTestOut(String testRef);//test function

    public static native void delayDone(int startIndex, int relDelay);

    public static native void releaseResampler();

    public static native void setpParameter(int width, int shift, boolean bypass);

    public static native void initResampler(int inSampleRate, int padMil);

    /**
     * Called with num input samples read from in_offset. The return value is how many output
     * samples were written at out_offset, bounded here by TenMecLength.
     */
    public static native int resample(short input[], int in_offset, int num, short[] out, int out_offset, int limit);

    public static native void seekRefFile(long pos);

    public static native void initLame(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality);

    public static native void getPcmIndex(float index);

    public int getMicDelay() {
        return micDelay;
    }

    public int getMicBuffIndex() {
        System.out.println("getMicBuffIndex " + micBuffIndex);
        return micBuffIndex;
    }

    /**
     * A null or empty path leaves echo cancellation off. The path and start are handed to initAec
     * only when startRecord runs, and checkDelay decides whether a detection thread runs or the
     * reference is seeked straight to start.
     */
    public void setAEC(String refSigPath, int start, boolean checkDelay) {
        this.checkDelay = checkDelay;
        refPath = refSigPath;
        refSigStart = start;
        needAEC = (refSigPath != null && !refSigPath.isEmpty());
    }

    public boolean isAEC() {
        return needAEC;
    }

    /**
     * When either path is non-null, the processing thread also passes the delay-detection samples
     * to recordAECHeader in 1024-sample windows before reporting delayDone.
     */
    public void setFileTestOut(String testMic, String testRef) {
        testPcmMic = testMic;
        testPcmRef = testRef;
    }

    /**
     * A non-empty directory enables writing RecordingRoom.pcm there. Samples are written only
     * after setRecordStart as well.
     */
    public void setRecorderPath(String path) {//set ot turn on feature of recorder
        recordPath = path;
        needRecord = (path != null && !path.isEmpty());
    }

    /**
     * Gates the PCM writes in the reader thread together with needRecord. stopRecord clears it.
     */
    public void setRecordStart() {
        isRecording = true;
    }

    /**
     * Returns a fresh instance on every call, so nothing but the static fields is shared between
     * callers.
     */
    public static AudioRecordHelper getInstance() {
        return new AudioRecordHelper();
    }

    /**
     * Reads the player position on the UI thread. From another thread it posts a Runnable and
     * blocks on a latch until the value is stored; the finally block counts down even when the
     * call throws, so the wait cannot hang on an exception. An interrupt restores the flag and
     * returns -1, which callers treat as no position because they check for > 0.
     */
    private long getBGMCurrentPositionFromMainThread(int playerIndex) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // we are already in main thread
            return PoputarActivity.getAppActivity().getBGMCurrentPosition(playerIndex);
        } else {
            // need 2 sync
            final long[] result = new long[1];
            final CountDownLatch latch = new CountDownLatch(1);
            PoputarActivity.getAppActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        result[0] = PoputarActivity.getAppActivity().getBGMCurrentPosition(playerIndex);
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result[0] = -1;
            }
            return result[0];
        }
    }

    /**
     * Reports true when any wired headset, wired headphones or USB headset is among the devices
     * AudioManager lists, and false otherwise.
     */
    public static boolean isHeadSetOn() {
        AudioManager audioManager = (AudioManager) PoputarActivity.getAppActivity().getSystemService(
                Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
            int deviceType = device.getType();
            if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) //API 26 new define.
                return true;
        }
        return false;
    }

    /**
     * The receiver object is created once and reused. Each call registers it again for the
     * headset-plug action, forwarding state 0 as unplugged and state 1 as plugged to the native
     * side.
     */
    private void registerHeadsetRecevier() {
        if (headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts without the state extra, or with any value other than 0 or 1, are
                    // ignored.
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            //no headset
                            notifyHeadSet(false);
                        } else if (intent.getIntExtra("state", 0) == 1) {
                            //have headset
                            notifyHeadSet(true);
                        }

                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        PoputarActivity.getAppActivity().registerReceiver(headsetReceiver, filter);
    }

    /**
     * Nulling the field after unregistering keeps a second stopRecord from unregistering the same
     * receiver twice.
     */
    private void unregisterHeadsetRecevier() {
        if (headsetReceiver != null) {
            PoputarActivity.getAppActivity().unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Returns false when the recorder cannot be initialised or the record permission is missing.
     * The buffer sizes set here are the ones startRecord uses to size its arrays.
     */
    public boolean init(int _sampleRate, int _buffer_size) {
        fdataIndex = 0;
        isPausing = false;
        sampleRate = _sampleRate;
        // Only rates other than 8000 need the resampler, and it is fed chunks of sampleRate/100
        // samples, which is 10 ms of input.
        if (sampleRate != 8000) {
            Log.w(TAG, "initResampler sampleRate = " + sampleRate + " leng=" + (sampleRate / 100));
            initResampler(sampleRate, sampleRate / 100);//10ms data
        }
        buffer_size = _buffer_size;
        // Integer scaling, rounded up when the rate is not a multiple of 8000. For buffer_size
        // 2048 at 44100: 2048*44100/8000 = 11289, plus 1 because 44100 % 8000 = 4100, giving
        // 11290. At 48000 it is exactly 12288.
        buffer48k_size = buffer_size * sampleRate / 8000 + (sampleRate % 8000 > 0 ? 1 : 0);

        min_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.w(TAG, "getMinBufferSize = " + min_size);

        // Both values end up equal to the larger of the two, so the AudioRecord buffer is never
        // below the platform minimum, and the reader's chunk grows with it.
        if (buffer48k_size < min_size)
            buffer48k_size = min_size;
        else
            min_size = buffer48k_size;

        // Sized to HS_16k, the samples of one fftw frame. At buffer_size 2048 it holds 1024
        // samples.
        fdata = new float[buffer_size / 2];
        try {
            // A missing microphone permission surfaces as SecurityException and is turned into a
            // false return.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_size);
            Log.w(TAG, "getAudioSource " + audioRecord.getAudioSource() + "AuidoRecordHelper INITIALIZED? " + (audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? "true" : "false"));
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "AudioRecord initialization failed due to missing permission: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Puts delay detection back to its starting point. micDelay -1 marks the delay as unknown, and
     * the buffer indexes restart at 0.
     */
    public void resetAEC() {
        detectIndex = 0;
        micBuffIndex = 0;
        micDelay = -1;
        delayDataIndex = 0;
        aecDataIndex = 0;
        lastAecTestStart = 0;
    }

    /**
     * Accepts an externally measured delay only while none is known, and only after detection made
     * 20 attempts or when detection is disabled. It then reports a time window ending at the
     * current data position, in milliseconds, with the given delay.
     */
    public void setExternDelay(int delay) {
        Log.w(TAG_PREFIX + "setExternDelay", "setExternDelay! micDelay=" + micDelay + " needAEC?" + needAEC + " detectIndex=" + detectIndex + " checkDelay" + checkDelay);
        boolean done = (micDelay >= 0);
        if (!done && ((detectIndex >= 20) || !checkDelay)) {
            micDelay = delay;
            if (!done) {
                delaytimecall((audioDataIndex + resampDataIndex / (sampleRate / 8000) + delayDataIndex) / 8 - micDelay,
                        (audioDataIndex + resampDataIndex / (sampleRate / 8000) + delayDataIndex) / 8, micDelay);
            }
        }
    }

    /**
     * Sets up optional PCM output and starts up to three threads. The reader pulls from
     * AudioRecord and wakes the processing thread through a shared lock, and the delay thread
     * polls delayBuffer. init must have succeeded first, because audioRecord is used without a
     * null check here.
     */
    public void startRecord() {
        checkKeepingData();
        //register headset
        registerHeadsetRecevier();

        if (needRecord) {
            // An existing file is deleted and recreated, so each recording starts from an empty
            // file. On a failure the trace is printed and this session records no file.
            File pcmFile = new File(recordPath + "/RecordingRoom.pcm");
            try {
                if (!pcmFile.exists()) {
                    pcmFile.createNewFile();
                } else {
                    pcmFile.delete();
                    pcmFile.createNewFile();
                }
                os = new FileOutputStream(pcmFile);
                bos = new BufferedOutputStream(os);
                dos = new DataOutputStream(bos);
            } catch (Exception e) {
                e.printStackTrace();
                needRecord = false;
            }
        }

        // Must run before the threads start, since both read micDelay and the delay indexes
        // immediately.
        resetAEC();
        isRunning = true;

        Log.w(TAG, "startRecord mmmmmmmmmm");

        setMicTestOut(testPcmMic);
        setRefTestOut(testPcmRef);
        // HS_16k is one fftw frame in 8000 Hz samples. tmpLength is the reader's chunk in
        // input-rate samples. With buffer_size 2048 at 48000 these are 1024 and 6144, both 128 ms.
        final int HS_16k = buffer_size / 2, tmpLength = buffer48k_size / 2;
        short[] audio = new short[InRecDataLength];
        short[] tmp_audio = new short[tmpLength];
        // Any rate of at least 16000 routes data through the resampler. At 8000 the samples are
        // used as read.
        final int rate = sampleRate / 8000;

        readNums = recordReadNum = 0;
        totalRecNum = 0;
        micIndexChanged = false;
        changedMicMiliSec = 0;
        audioDataIndex = resampDataIndex = 0;
        // Input samples per millisecond, used to turn totalRecNum into elapsed recording time. For
        // example, 96000 samples at 48000 give 2000 ms.
        final double dataPerMis = ((double) sampleRate) / 1000;

        // initAec runs before either thread, so the reference is ready before the first getRefBuf
        // or aecDelayByFrame.
        if (needAEC) {
            initAec(refPath, refSigStart);//setup aec first
            if (checkDelay) {
                // Detection runs on its own thread so the heavier aecDelayByFrame calls do not
                // stall the processing loop that fills delayBuffer.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        boolean done = false;
                        detectIndex = 0;
                        // Spins until a delay is found, 20 attempts were made or recording stops.
                        // Each attempt needs 1024 samples that have not yet been tested, so the
                        // thread busy-waits while delayBuffer is still filling.
                        while (detectIndex < 20 && !done && isRunning) {
                            // Stops testing as soon as micDelay becomes non-negative, whether
                            // aecDelayByFrame or setExternDelay set it.
                            while (delayDataIndex - lastAecTestStart >= 1024 && micDelay < 0) {
                                System.arraycopy(delayBuffer, lastAecTestStart, aecBuffer, 0, 1024);//always 1024.
                                long time = System.currentTimeMillis();
                                micDelay = aecDelayByFrame(aecBuffer, detectIndex);
                                Log.w(TAG_PREFIX + "aecDelayTag", "aecDelayByFrame cost " + (System.currentTimeMillis() - time) + " micDelay=" + micDelay + "   delayDataIndex=" + delayDataIndex + "   lastAecTestStart=" + lastAecTestStart + "   micBuffIndex=" + micBuffIndex);
                                detectIndex++;
                                done = micDelay >= 0;
                                if (!done) {
                                    // Windows overlap by half: attempts start at 0, 512, 1024 and
                                    // so on, each covering 1024 samples.
                                    lastAecTestStart += 512;//shift the test window by 512 samples
                                }
                            }
                        }
                        // After 20 failed attempts micDelay is forced back to -1 so the rest of
                        // the code keeps treating the delay as unknown.
                        if (!done) {
                            micDelay = -1;//clear done flag
                        } else if (usePlayerOffset && !gotPlayerOffset) {
                            long currentPlayTime = getBGMCurrentPositionFromMainThread(playerIndex);
                            long totalDataMs = (long) ((float) totalRecNum / dataPerMis);
                            if (currentPlayTime > 0) delayDetectedCompleted = true;
                            Log.w(TAG_PREFIX + ExoCallBack, " playerOffset=" + playerOffset + " currentPlayTime=" + currentPlayTime + " totalDataMs=" + totalDataMs + " micDelay=" + micDelay + " refSigOffset=" + refSigOffset + " micBuffIndex=" + micBuffIndex);
                        }
                    }
                }).start();
            } else {
                // Without detection the reference is positioned directly at refSigStart, 16 units
                // per millisecond after a 44 offset. refSigStart 100 seeks to 44 + 1600 = 1644.
                seekRefFile(44 + refSigStart * 16);//fifo set ref pos
            }
        }

        Log.w(TAG_PREFIX + "AudioRecordHelper", "startRecording rate=" + rate + " sampleRate: " + sampleRate);
        // Shared lock. The reader thread fills the audio array and calls notify inside it, and the
        // processing thread waits on it, so both threads touch the indexes only while holding it.
        final Object locker = new Object();
        // Processing thread: each wakeup resamples the new input, runs delay collection or echo
        // cancellation, and emits full frames to fftw. On exit it releases the native AEC and
        // resampler state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                short[] refBuf = new short[TenMecLength];
                short[] aecIn = new short[TenMecLength];
                Log.w(TAG, "AuidoRecord state is STATE_INITIALIZED? " + (audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? "true" : "false"));

                long lastTime = System.currentTimeMillis(), currentTime;
                boolean delayDone = false, refDone = false;
                // Samples that no longer fit when delayBuffer filled during detection. They are
                // parked at index 0 and moved behind the kept data once the delay is known.
                int leftover = 0;//samples kept aside when the delay buffer got full
                while (isRunning && audioRecord != null) {

                    synchronized (locker) {
                        try {
                            // A notify sent while this thread was busy left wakeupPending set, so
                            // it is not lost.
                            if (!wakeupPending)
                                locker.wait();
                            wakeupPending = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Checked right after waking, because the reader's final notify on
                        // shutdown arrives with isRunning already false.
                        if (!isRunning || audioRecord == null) {
                            break;
                        }
                        // A wakeup with nothing new, which is a zero-length read or a trimmed
                        // realignment, does no work.
                        if (isPausing || readNums == 0) {
                            continue;
                        }

                        // Converts raw input into 8000 Hz samples appended at audioDataIndex.
                        // readNums is then redefined as the count of ready 8000 Hz samples, not
                        // raw ones.
                        if (rate > 1) {
                            int inMil = sampleRate / 100;
                            currentTime = System.currentTimeMillis();
                            int dataCopied = 0;
                            // Resamples only whole 10 ms chunks. At 48000, inMil is 480, so 6144
                            // waiting samples give 12 chunks of up to 80 outputs each, and 384
                            // samples stay behind.
                            while (inMil <= resampDataIndex) {
                                int out_num = resample(audio, resampBufIdx + dataCopied, inMil, audio, audioDataIndex, TenMecLength);
                                audioDataIndex += out_num;
                                dataCopied += inMil;//left data
                                resampDataIndex -= inMil;
                            }
                            // Moves the unconsumed tail back to resampBufIdx so the next read is
                            // appended directly after it.
                            if (resampDataIndex > 0)
                                System.arraycopy(audio, resampBufIdx + dataCopied, audio, resampBufIdx, resampDataIndex);
                            readNums = audioDataIndex;
                        } else {
                            // At 8000 Hz the reader copied straight to audioDataIndex, so the
                            // index just advances by the new count.
                            audioDataIndex += readNums;
                            readNums = audioDataIndex;
                        }

                        long loopTime = System.currentTimeMillis();
                        lastMicDelay = (int) (loopTime - lastTime);

                        if (readNums > 0) {
                            currentTime = System.currentTimeMillis();
                            // Runs once, on the first pass after a delay became known with
                            // detection enabled. It reports where cancelled data should begin and
                            // compacts delayBuffer.
                            if (!delayDone && micDelay >= 0 && checkDelay) {
                                // At most 24 frames means the collected samples are still in
                                // delayBuffer, so their start can be given as a byte offset inside
                                // them.
                                if (micBuffIndex <= 24) {

                                    int offset = 0;
                                    if (testPcmMic != null || testPcmRef != null) {
                                        while (offset + 1024 <= delayDataIndex) {
                                            System.arraycopy(delayBuffer, offset, aecBuffer, 0, 1024);//always 1024.
                                            recordAECHeader(aecBuffer, 1024);
                                            offset += 1024;
                                        }
                                    }
                                    // The offset counts whole 1024-sample windows consumed above
                                    // and is doubled to bytes. Without test output it stays 0.
                                    delayDone(offset * 2, micDelay);//set as byte index

                                    // Keeps the unconsumed tail and appends any parked leftover
                                    // behind it, so cancellation resumes with no gap in the
                                    // samples.
                                    if (delayDataIndex > offset) {
                                        if (leftover > 0)
                                            System.arraycopy(delayBuffer, 0, delayBuffer, delayDataIndex - offset, leftover);
                                        System.arraycopy(delayBuffer, offset, delayBuffer, 0, delayDataIndex - offset);
                                        delayDataIndex = delayDataIndex - offset + leftover;
                                    } else
                                        delayDataIndex = leftover;

                                    Log.w(TAG_PREFIX + "aecDelayTag", "all over micBuffIndex  " + micBuffIndex + " micDelay=" + micDelay);
                                } else {
                                    // Past 24 frames the collected samples are dropped and the
                                    // position is reported as micBuffIndex × 2048 instead.
                                    delayDataIndex = aecDataIndex = 0;
                                    delayDone(micBuffIndex * 2048, micDelay);
                                }

                                delayDone = true;
                            }

                            int length;
                            ShortBuffer shortBuffer = null;
                            boolean isLittleEndian = true;
                            // Echo cancellation is applied until the reference runs out, while
                            // either the delay is known, detection is off, or fewer than 24 frames
                            // were collected. Otherwise samples go to fdata unprocessed.
                            boolean aec = !refDone && needAEC && (micBuffIndex < 24 || micDelay >= 0 || !checkDelay);
                            if (aec) {

                                if (micBuffIndex >= 24 || micDelay >= 0 || !checkDelay)//normal rec
                                {
                                    // Normal path: new samples are appended to the raw region and
                                    // audioDataIndex is reset, since everything ready has now been
                                    // taken.
                                    System.arraycopy(audio, 0, delayBuffer, delayDataIndex, readNums);
                                    delayDataIndex += readNums;
                                    audioDataIndex = 0;
                                    int dataCopied = 0;
                                    //DSE start
                                    currentTime = System.currentTimeMillis();
                                    // Processes 80-sample chunks while both a full chunk and
                                    // reference data exist. Each output lands in the processed
                                    // region behind earlier output.
                                    while (dataCopied + TenMecLength <= delayDataIndex && !refDone) {
                                        length = TenMecLength;

                                        // A non-positive return means the reference is exhausted.
                                        // refDone stays set for the rest of the session, so later
                                        // data skips cancellation.
                                        if (getRefBuf(refBuf) > 0) {
                                            System.arraycopy(delayBuffer, dataCopied, aecIn, 0, length);
                                            processBuffer(aecIn, refBuf);
                                            System.arraycopy(aecIn, 0, delayBuffer, AecBufIdx + aecDataIndex, length);
                                            aecDataIndex += length;
                                        } else {//all done, using up all ref sig
                                            refDone = true;
                                            break;
                                        }
                                        dataCopied += length;
                                    }

                                    // Slides the unprocessed remainder to index 0. With 200 raw
                                    // samples, 160 are processed in two chunks and 40 move to the
                                    // front.
                                    if (dataCopied > 0) {
                                        if (delayDataIndex > dataCopied)
                                            System.arraycopy(delayBuffer, dataCopied, delayBuffer, 0, delayDataIndex - dataCopied);
                                        delayDataIndex -= dataCopied;
                                    }
                                    //DSE end

                                    if (refDone && needAEC && delayDataIndex > 0) {//using up ref data
                                        // Once the reference is used up, the raw samples left over
                                        // are passed through unprocessed so none are lost.
                                        System.arraycopy(delayBuffer, 0, delayBuffer, AecBufIdx + aecDataIndex, delayDataIndex);
                                        aecDataIndex += delayDataIndex;
                                        delayDataIndex = 0;
                                    }
                                    // Copies only what fits in the current frame. Anything beyond
                                    // stays at AecBufIdx and is drained after the frame is
                                    // emitted.
                                    length = Math.min(aecDataIndex, HS_16k - fdataIndex);
                                    if (length > 0) {
                                        shortBuffer = ShortBuffer.wrap(delayBuffer, AecBufIdx, length);
                                        // A big-endian buffer order makes each sample byte-swapped
                                        // on conversion. With little-endian order the values are
                                        // copied unchanged.
                                        isLittleEndian = (shortBuffer.order() == ByteOrder.LITTLE_ENDIAN);
                                        for (int i = 0; i < length; i++) {
                                            short sample = shortBuffer.get();
                                            if (isLittleEndian) {
                                                fdata[fdataIndex + i] = (sample);
                                            } else
                                                fdata[fdataIndex + i] = ((sample & 0xFF) << 8) | ((sample >> 8) & 0xFF);
                                        }
                                        fdataIndex += length;
                                        // Shifts the processed tail back to AecBufIdx so
                                        // aecDataIndex keeps counting from the region start.
                                        if (aecDataIndex > length)
                                            System.arraycopy(delayBuffer, AecBufIdx + length, delayBuffer, AecBufIdx, aecDataIndex - length);
                                        aecDataIndex -= length;
                                    } else {
                                        shortBuffer = null;
                                    }
                                } else {
                                    // Detection collection: raw samples are only stored, up to the
                                    // buffer capacity, and no frames are emitted. micBuffIndex
                                    // here counts full frames collected.
                                    int rem = Math.min(readNums, DelayBufferLength - delayDataIndex);
                                    System.arraycopy(audio, 0, delayBuffer, delayDataIndex, rem);
                                    audioDataIndex -= rem;
                                    delayDataIndex += rem;
                                    // With HS_16k of 1024, the buffer of 24576 holds exactly 24
                                    // frames, so this reaches 24 when it is full.
                                    micBuffIndex = delayDataIndex / HS_16k;
                                    length = rem;
                                    // Only once the delay is already known are the samples that
                                    // did not fit kept at index 0. The delayDone step on the next
                                    // pass then moves them behind the retained data.
                                    if (micBuffIndex == 24 && rem < readNums && micDelay >= 0) {
                                        leftover = readNums - rem;
                                        System.arraycopy(audio, rem, delayBuffer, 0, leftover);
                                        audioDataIndex = 0;
                                    }
                                    shortBuffer = null;
                                }
                            } else {
                                // Uncancelled path: fills fdata up to the frame size. The rest of
                                // the samples stays readable through shortBuffer's position for
                                // the overflow loop below.
                                length = Math.min(readNums, HS_16k - fdataIndex);
                                shortBuffer = ShortBuffer.wrap(audio, 0, readNums);
                                isLittleEndian = (shortBuffer.order() == ByteOrder.LITTLE_ENDIAN);
                                for (int i = 0; i < length; i++) {
                                    short sample = shortBuffer.get();
                                    if (isLittleEndian) {
                                        fdata[fdataIndex + i] = sample;
                                    } else
                                        fdata[fdataIndex + i] = ((sample & 0xFF) << 8) | ((sample >> 8) & 0xFF);
                                }

                                fdataIndex += length;
                                audioDataIndex -= length;//should be 0.
                            }
                            // A frame is complete. It reaches fftw only when collection for
                            // detection is not running, so frames gathered while waiting for a
                            // delay are never analysed.
                            if (fdataIndex >= HS_16k) {
                                // The second fftw argument is true unless player alignment is in
                                // use and not yet achieved.
                                if (!needAEC || micBuffIndex >= 24 || !checkDelay) {
                                    Log.e(TAG, "popumusic: callback index is: " + micBuffIndex + " and playerIndexAligned is :" + playerIndexAligned);
                                    fftw(fdata, !usePlayerOffset || playerIndexAligned);
                                }

                                // The branch this pass took above, so the leftover is
                                // taken from the matching source: the processed region or the
                                // plain shortBuffer.
                                if (aec) {
                                    if (aecDataIndex > 1024) {
                                        Log.e(TAG, "Warning data overflow,may delay happen. micBuffIndex =" + micBuffIndex + " framesToCopy=" + length + " fdataIndex=" + fdataIndex + " aecDataIndex=" + aecDataIndex);
                                    }

                                    // Restarts the frame from index 0 with the remaining processed
                                    // samples. Each further full frame goes straight to fftw and
                                    // advances micBuffIndex.
                                    if (aecDataIndex > 0) {
                                        shortBuffer = ShortBuffer.wrap(delayBuffer, AecBufIdx, aecDataIndex);
                                        int fillIndex = 0;
                                        for (int i = 0; i < aecDataIndex; i++) {
                                            short sample = shortBuffer.get();
                                            if (isLittleEndian) {
                                                fdata[fillIndex] = sample;
                                            } else
                                                fdata[fillIndex] = (((sample & 0xFF) << 8) | ((sample >> 8) & 0xFF));
                                            fillIndex++;
                                            // Frames completed inside this drain loop are counted
                                            // here. The frame that triggered the branch is counted
                                            // once, after the branch.
                                            if (fillIndex >= HS_16k) {
                                                micBuffIndex++;
                                                fftw(fdata, !usePlayerOffset || playerIndexAligned);
                                                fillIndex = 0;
                                            }
                                        }
                                        fdataIndex = fillIndex;
                                        aecDataIndex = 0;
                                    } else
                                        fdataIndex = 0;
                                } else {
                                    // Continues reading shortBuffer where the first copy stopped.
                                    // For example, 1100 ready samples with 1000 free slots emit
                                    // one frame, then 100 samples start the next.
                                    if (length < readNums) {
                                        int fillIndex = 0;
                                        while (length < readNums) {
                                            short sample = shortBuffer.get();
                                            if (isLittleEndian) {
                                                fdata[fillIndex] = sample;
                                            } else
                                                fdata[fillIndex] = (((sample & 0xFF) << 8) | ((sample >> 8) & 0xFF));
                                            fillIndex++;
                                            length++;
                                            if (fillIndex >= HS_16k) {
                                                micBuffIndex++;
                                                fftw(fdata, !usePlayerOffset || playerIndexAligned);
                                                fillIndex = 0;
                                            }
                                        }
                                        fdataIndex = fillIndex;
                                        audioDataIndex = 0;
                                    } else
                                        fdataIndex = 0;
                                }
                                // Counts the frame completed at the top of this block. Together
                                // with the loop increments, micBuffIndex equals the number of full
                                // frames produced.
                                micBuffIndex++;
                            }
                            currentTime = System.currentTimeMillis();
                        }
                        lastTime = loopTime;
                    }
                }

                // Cleanup runs on this thread after the loop, so the native AEC is never released
                // while processBuffer may still be running.
                if (needAEC) {
                    releaseAEC();
                    needAEC = false;
                    needRecord = false;
                }
                // Paired with the initResampler call in init, which happens under the same rate
                // condition.
                if (sampleRate != 8000)//unitialize device
                    releaseResampler();
                closeKeepingData();
                notifyStop();
            }
        }).start();


        audioRecord.startRecording();
        Log.w(TAG, "startRecord halfBufSize=" + HS_16k + " fdataIndex=" + fdataIndex);

        // Reader thread: pulls chunks from AudioRecord, writes the PCM file, realigns indexes to
        // the player or a requested time, and hands the data over under the lock. It also owns
        // AudioRecord shutdown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                boolean delayDetectDone = false;//for delayCall Only

                playerIndexAligned = false;
                while (isRunning && audioRecord != null) {
                    // Pausing stops the hardware recorder, and resuming restarts it, so no input
                    // piles up while paused.
                    if (isPausing && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    } else if (!isPausing && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        audioRecord.startRecording();
                    }
                    if (isPausing) {
                        try {
                            Thread.sleep(2);//avoid wild loop occupy the cpu
                        } catch (Exception e) {
                            Log.e(TAG, "Running exception" + e.getMessage());
                        }
                        continue;
                    }

                    // After a resume with a pending realignment, the reference time for the
                    // elapsed-time calculation restarts at the resume moment.
                    if (micIndexChanged && fromResume) {
                        lastRecordSetTime = System.currentTimeMillis();
                        fromResume = false;
                    }
                    // Blocking read of one chunk in input-rate samples. totalRecNum accumulates
                    // every sample read, and that total drives all the millisecond positions
                    // below.
                    recordReadNum = audioRecord.read(tmp_audio, 0, tmpLength);
                    // Signals the native side once, on the first read of the session.
                    // notifyMgrFirstRun(0) clears it when the loop ends.
                    if (totalRecNum == 0) {
                        notifyMgrFirstRun(1);//we get audio manager lock first
                    }
                    totalRecNum += recordReadNum;

                    // Reports once per session the window, in milliseconds of recorded data, that
                    // the detected delay applies to. At 48000 with 480000 samples and delay 100 it
                    // reports 9900 to 10000.
                    if (!delayDetectDone && micDelay >= 0 && checkDelay) {
                        Log.w(TAG_PREFIX + "micDelaymicBuffIndex", "" + (totalRecNum / (sampleRate / 8000) / 8 - micDelay) + " ");
                        delaytimecall((int) ((totalRecNum) / dataPerMis) - micDelay, (int) (totalRecNum / dataPerMis), micDelay);
                        delayDetectDone = true;
                    }

                    long lastTimeStamp = lastRecordReadTime;
                    lastRecordReadTime = System.currentTimeMillis();
                    // Writes each sample low byte first, so the file is little-endian 16-bit PCM
                    // regardless of the platform's byte order.
                    if (needRecord && isRecording) {
                        try {
                            int j = 0;
                            while (j < recordReadNum) {
                                dos.writeByte(tmp_audio[j] & 0xFF);
                                dos.writeByte((tmp_audio[j] >> 8) & 0xFF);
                                j++;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Answers a getRecPlayTime request once with elapsed recording milliseconds
                    // and the player position.
                    if (reqOnRecPlay) {
                        int currentPlayTime = (int) PoputarActivity.getAppActivity().getBGMCurrentPosition(playerIndex);
                        notifyRecPlay((int) ((float) totalRecNum / dataPerMis), currentPlayTime);
                        reqOnRecPlay = false;
                    }
                    // Everything below changes indexes that the processing thread uses, so it runs
                    // inside the lock the processing thread waits on.
                    synchronized (locker) {
                        if (usePlayerOffset && delayDetectedCompleted && !gotPlayerOffset)//playerOffset is detected here
                        {
                            long currentPlayTime = getBGMCurrentPositionFromMainThread(playerIndex);
                            long totalDataMs = (long) ((float) totalRecNum / dataPerMis);
                            // Offset between player time and recording time. With micDelay 100,
                            // player 5000, srcSigOffset 47 and 4000 ms recorded, it is 100 + 5000
                            // - 47 - 4000 = 1053.
                            playerOffset = micDelay + currentPlayTime - srcSigOffset - totalDataMs;
                            gotPlayerOffset = true;
                            Log.w(TAG_PREFIX + ExoCallBack, " delayDetectedCompleted  playerOffset=" + playerOffset + " micDelay=" + micDelay + " micBuffIndex=" + micBuffIndex + " currentPlayTime=" + currentPlayTime + " totalDataMs=" + totalDataMs);
                            exoCallBack((int) playerOffset);
                        }

                        // Realignment waits for more frames before an offset is known (24) than
                        // after (10).
                        int playDelay = gotPlayerOffset ? 10 : 24;

                        // A gap between reads longer than 1.8 frames forces realignment. With 6144
                        // samples at 48000 a frame is 128 ms, so gaps over 230.4 ms trigger it.
                        if (micBuffIndex > playDelay && ((lastRecordReadTime - lastTimeStamp) > (tmpLength / (sampleRate / 1000.0)) * 1.8)) {
                            Log.e(TAG_PREFIX + ExoCallBack, "recorder offset wrong,re align! lastRecordReadTime=" + lastRecordReadTime + " oldLastRecordReadTime=" + lastTimeStamp);
                            playerIndexAligned = false;
                        }

                        // Realignment needs a positive player position. Otherwise it is retried on
                        // the next read.
                        if (usePlayerOffset && micBuffIndex > playDelay && !playerIndexAligned) {
                            int frameLength = (int) (tmpLength / (sampleRate / 1000.0));
                            int j = 0;
                            long k = 0;
                            long currentPlayTime = getBGMCurrentPositionFromMainThread(playerIndex);
                            if (currentPlayTime > 0) {
                                Log.w(TAG_PREFIX + ExoCallBack, " playerOffset=" + playerOffset + " currentPlayTime=" + currentPlayTime + " micDelay=" + micDelay + " frameLength=" + frameLength + " before micBuffIndex=" + micBuffIndex);

                                if (!gotPlayerOffset) {
                                    long totalDataMs = (long) ((float) totalRecNum / dataPerMis);
                                    // First alignment computes the offset here. With player 5000
                                    // and playerOffset 1053, frameLength 128, micDelay 100 and
                                    // srcSigOffset 47, the target m is 5000 - 1053 - 128 + 100 -
                                    // 47 = 3872 ms.
                                    playerOffset = micDelay + currentPlayTime - srcSigOffset - totalDataMs;

                                    if (needAEC) {
                                        // The reference is moved to the same point in time. With
                                        // refSigOffset 1047 it seeks to (5000 - 1053 + 1000 - 128)
                                        // × 16 + 44 = 77148.
                                        seekRefFile((currentPlayTime - playerOffset + (refSigOffset - srcSigOffset) - frameLength) * 16L + 44);
                                    }
                                    long m = currentPlayTime - playerOffset - frameLength + micDelay - srcSigOffset;
                                    gotPlayerOffset = true;

                                    exoCallBack((int) playerOffset);//send offset
                                    // Splits the target into whole frames and leftover
                                    // milliseconds. 3872 gives frame 30 and 32 ms.
                                    j = (int) (m / buffIndexFrameLength);
                                    k = m - j * buffIndexFrameLength;
                                    playerIndexAligned = true;
                                    Log.w(TAG_PREFIX + ExoCallBack, "!gotPlayerOffset playerOffset=" + playerOffset + " currentPlayTime=" + currentPlayTime + " totalDataMs=" + totalDataMs + " micDelay=" + micDelay + " refSigOffset=" + refSigOffset + " micBuffIndex=" + micBuffIndex);
                                } else {
                                    if (needAEC) {
                                        seekRefFile((currentPlayTime - playerOffset + (refSigOffset - srcSigOffset) - frameLength) * 16L + 44);
                                    }
                                    // With a known offset the target leaves out the delay terms,
                                    // and the native side is told the difference between recorded
                                    // time and this target.
                                    long m = currentPlayTime - playerOffset - frameLength;
                                    j = (int) (m / buffIndexFrameLength);
                                    k = m - j * buffIndexFrameLength;
                                    playerIndexAligned = true;

                                    exoOffsetGot((long) (totalRecNum / dataPerMis) - m);
                                }
                                if (playerIndexAligned) {
                                    getPcmIndex(j);

                                    // All buffers are emptied and fdata is restarted partly
                                    // filled, so the next emitted frame is numbered j.
                                    micBuffIndex = j;
                                    audioDataIndex = 0;
                                    resampDataIndex = 0;
                                    aecDataIndex = 0;
                                    delayDataIndex = 0;
                                    // Leftover milliseconds become samples at 8 per millisecond,
                                    // the 8000 Hz rate of fdata. 32 ms becomes index 256.
                                    fdataIndex = (int) k * 8;//adjust it to record index

                                    Log.w(TAG_PREFIX + ExoCallBack, " playerOffset=" + playerOffset + " currentPlayTime=" + currentPlayTime + " micDelay=" + micDelay + " refSigOffset=" + refSigOffset + " micBuffIndex=" + micBuffIndex + " halfBuf48KSize=" + tmpLength + " frameLength=" + frameLength);
                                }
                            }
                        }

                        // Handles setRecordCallTime: with player alignment the target time comes
                        // from the player, and without it from the requested time plus the time
                        // elapsed since the request.
                        if (micIndexChanged) {//re-align the record buffer index to the playing position
                            int frameLength = (int) (tmpLength / (sampleRate / 1000.0));
                            boolean abort = false;
                            int j = 0;
                            long r = 0;

                            if (usePlayerOffset) {//ExoPlayer
                                long currentTime = getBGMCurrentPositionFromMainThread(playerIndex);
                                // A negative result means the player is still before the recording
                                // start, so the chunk is discarded and realignment is retried.
                                long dataMili = currentTime - playerOffset;

                                if (dataMili < 0) {
                                    abort = true;
                                } else {
                                    if (needAEC) {
                                        seekRefFile((currentTime - playerOffset + (refSigOffset - srcSigOffset) - frameLength) * 16L + 44);
                                    }
                                    if (dataMili >= frameLength) {
                                        long m = dataMili - frameLength;
                                        j = (int) (m / buffIndexFrameLength);
                                        r = m - j * buffIndexFrameLength;
                                    } else {
                                        // A target shorter than one chunk keeps only that many of
                                        // the latest samples. For 10 ms at 48000, the last 480
                                        // samples move to the front.
                                        int previousReadNum = recordReadNum;//previous read record data
                                        recordReadNum = (int) (dataMili * sampleRate / 1000.0);
                                        System.arraycopy(tmp_audio, previousReadNum - recordReadNum, tmp_audio, 0, recordReadNum);
                                        r = 0;
                                    }
                                }
                            } else {
                                // Adds the time since the request, or since the resume, to the
                                // requested time, so time spent before this read counts.
                                changedMicMiliSec += System.currentTimeMillis() - lastRecordSetTime;
                                Log.w(TAG_PREFIX + "changedMicMiliSec", "changedMicMiliSec=" + changedMicMiliSec);
                                if (changedMicMiliSec < 0) {
                                    abort = true;
                                } else {
                                    if (needAEC) {
                                        seekRefFile((changedMicMiliSec - frameLength - micDelay + refSigStart) * 16L + 44);
                                    }
                                    if (changedMicMiliSec >= frameLength) {
                                        j = (int) ((changedMicMiliSec - frameLength) / buffIndexFrameLength);
                                        r = changedMicMiliSec - frameLength - j * buffIndexFrameLength;
                                    } else {
                                        int previousReadNum = recordReadNum;//previous read record data
                                        recordReadNum = (int) (changedMicMiliSec * sampleRate / 1000.0);
                                        System.arraycopy(tmp_audio, previousReadNum - recordReadNum, tmp_audio, 0, recordReadNum);

                                        r = 0;
                                    }
                                }
                            }

                            // On success the pending request is cleared. On abort the chunk is
                            // dropped and micIndexChanged stays set, so the next read tries again.
                            if (!abort) {
                                micBuffIndex = j;
                                audioDataIndex = 0;
                                resampDataIndex = 0;
                                aecDataIndex = 0;
                                delayDataIndex = 0;
                                fdataIndex = (int) r * 8;//adjust it to record index

                                Log.w(TAG_PREFIX + "micIndexChanged", " changedMicMiliSec=" + changedMicMiliSec + " micBuffIndex=" + micBuffIndex);
                                micIndexChanged = false;
                                changedMicMiliSec = 0;
                            } else {
                                recordReadNum = 0;
                            }
                        }

                        // Raw samples go behind any still waiting for resampling. At 8000 Hz they
                        // are placed right after the ready samples.
                        readNums = recordReadNum;
                        if (recordReadNum > 0) {
                            if (rate > 1) {
                                System.arraycopy(tmp_audio, 0, audio, resampDataIndex + resampBufIdx, readNums);
                                resampDataIndex += readNums;
                            } else {
                                System.arraycopy(tmp_audio, 0, audio, audioDataIndex, readNums);
                            }
                            // Wakes the processing thread only when samples were delivered. A zero
                            // or trimmed-to-zero read causes no wakeup.
                            wakeupPending = true;
                            locker.notify();
                        }
                    }
                }

                // Final wakeup so the processing thread sees isRunning false and exits instead of
                // waiting forever.
                synchronized (locker) {
                    wakeupPending = true;
                    locker.notify();
                }

                // Clears the static alignment state so a later session, even in a new instance,
                // starts unaligned.
                delayDetectedCompleted = false;
                usePlayerOffset = gotPlayerOffset = false;
                playerOffset = -1;
                playerIndex = -1;
                reqOnRecPlay = false;
                totalRecNum = 0;
                checkDelay = false;
                fromResume = false;
                notifyMgrFirstRun(0);//reset the lock though there is no lock occurs.
                // The recorder is stopped and released only here, after reading has ended, so no
                // read runs on a released object.
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                    audioRecord = null;
                }
                Log.w(TAG, "loop end");
            }
        }).start();
    }

    /**
     * Closes the PCM streams when startRecord opened them, then signals both worker threads to stop.
     * Actual AudioRecord release happens later on the reader thread.
     */
    public void stopRecord() {
        Log.e(TAG, "stopRecord");
        if (dos != null) {
            try {
                dos.close();
                bos.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isRunning = false;
        isRecording = false;
        Log.e(TAG, "isRunningisRunningisRunningisRunning" + isRunning);

        unregisterHeadsetRecevier();
    }

    /**
     * Runs the MP3 conversion of the session's PCM file on a background thread. initLame is
     * configured synchronously first so it is ready before PCMtoMp3 starts.
     */
    public void StartCompose(final int tempmictime) {
        initLame(sampleRate, 2, sampleRate, 128, 2);//setup lame

        new Thread(new Runnable() {
            @Override
            public void run() {
                PCMtoMp3(recordPath + "/RecordingRoom.pcm", recordPath + "/RecordingRoom.mp3", tempmictime);
            }
        }).start();
    }

    /**
     * Only raises a flag. The reader thread stops the recorder on its next pass and the processing
     * thread skips wakeups meanwhile.
     */
    public void pauseRecord() {
        Log.e(TAG, "pauseRecord");
        isPausing = true;
    }

    /**
     * fromResume makes a pending realignment measure its elapsed time from the first read after
     * resuming.
     */
    public void resumeRecord() {
        Log.e(TAG, "resumeRecord");
        isPausing = false;
        fromResume = true;
    }

    /**
     * Requests a realignment of the frame index to time t. The reader thread applies it on its
     * next read and adds the time that passes until then.
     */
    public void setRecordCallTime(long t) {
        micIndexChanged = true;
        changedMicMiliSec = t;

        lastRecordSetTime = System.currentTimeMillis();
        Log.w(TAG_PREFIX + "setRecordCallTime", "micIndexChanged=" + micIndexChanged + " changedMicMiliSec=" + changedMicMiliSec);
    }

    /**
     * Switches on player-based alignment for all instances. A non-negative playDelay is taken as
     * an already known offset, which skips the first-alignment computation.
     */
    public static void setExo(int index, int playerOff, int recInBgm, int playDelay) {//sync player with record buffer index.
        srcSigOffset = playerOff;
        refSigOffset = recInBgm;
        playerIndex = index;
        playerOffset = playDelay;
        if (playerOffset >= 0) gotPlayerOffset = true;
        usePlayerOffset = true;
    }

    /**
     * Static request flag. The reader thread answers it once through notifyRecPlay.
     */
    public static void getRecPlayTime() {
        reqOnRecPlay = true;
    }

    /**
     * Probes the permission by starting a throwaway 44100 Hz recorder and checking that it reports
     * the recording state. It is released again before returning.
     */
    public static boolean isHasPermission() {
        Log.w(TAG_PREFIX + "isHasPermission", "isHasPermission checking!");
        boolean hasPermission = false;
        AudioRecord mRecorder = null;
        try {
            int sampleRate = 44100;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

            mRecorder.startRecording();
            // If the AudioRecord was successfully initialized, the permission is granted
            int recordingState = mRecorder.getRecordingState();
            Log.w(TAG_PREFIX + "AudioRecord", "getRecordingState =" + recordingState);
            // A recorder that fails to start returns false instead of throwing, so the state check
            // rather than the catch decides most negative results.
            hasPermission = recordingState == AudioRecord.RECORDSTATE_RECORDING;
            mRecorder.stop();

            // Release the AudioRecord resource
            mRecorder.release();

        } catch (SecurityException e) {
            e.printStackTrace();
            Log.e(TAG_PREFIX + "CheckRecorder", "AudioRecord initialization failed due to missing permission: " + e.getMessage());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mRecorder.release();
        }
        Log.w(TAG_PREFIX + "CheckRecorder", "Permission Granted=" + hasPermission);
        return hasPermission;
    }

    /**
     * Tags for all log output of this class. ExoCallBack tags the offset and alignment messages.
     */
    private static final String TAG_PREFIX = "musiccp_android_log_java:", TAG = TAG_PREFIX + "AuidoRecordHelper", ExoCallBack = "ExoCallBack";
    private String refPath;

}
