package com.gt.poputar.helper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as raw PCM (16-bit mono, 44100 Hz) into a file, and wraps such a file
 * into a WAV file.
 */
public class PianoRecorderHelper {

    private static final String TAG = "musiccp_android_log_java:PianoRecorderHelper";
    private static final int SAMPLE_RATE = 44100;

    public static PianoRecorderHelper helper;
    private volatile boolean isRecording;
    private Thread recordThread;

    public static PianoRecorderHelper getHelper() {
        if (helper == null) {
            helper = new PianoRecorderHelper();
        }
        return helper;
    }

    /**
     * Starts recording into fileName, which is replaced, on a thread of its own until
     * stopRecordAudio.
     * @return false when already recording or when the file or the recorder can't be opened
     */
    public synchronized boolean startRecordAudio(String fileName) {
        if (isRecording) return false;
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        final FileOutputStream out;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("the recorder did not start");
            }
            out = new FileOutputStream(fileName);
        } catch (Exception e) {
            if (recorder != null) recorder.release();
            Log.e(TAG, "startRecordAudio failed: " + e.getMessage());
            return false;
        }
        final AudioRecord record = recorder;
        final byte[] buffer = new byte[size];
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n > 0) out.write(buffer, 0, n);
                    }
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writing " + fileName + " failed: " + e.getMessage());
                }
                record.stop();
                record.release();
            }
        });
        recordThread.start();
        Log.d(TAG, "recording into " + fileName);
        return true;
    }

    /**
     * Stops recording; when it returns the file is complete and closed.
     */
    public synchronized void stopRecordAudio() {
        isRecording = false;
        if (recordThread == null) return;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        Log.d(TAG, "recording stopped");
    }

    /**
     * Writes wavPath as the 44-byte RIFF header for 16-bit mono 44100 Hz PCM followed by the data
     * of pcmPath.
     * @return false when pcmPath doesn't exist or a file can't be read or written
     */
    public boolean PcmToWav(String wavPath, String pcmPath) {
        File pcm = new File(pcmPath);
        if (!pcm.isFile()) return false;
        try (FileInputStream in = new FileInputStream(pcm); FileOutputStream out = new FileOutputStream(wavPath)) {
            int dataLength = (int) pcm.length();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(dataLength);
            out.write(header.array());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "PcmToWav failed: " + e.getMessage());
            return false;
        }
    }
}
