package com.gt.poputar;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Short sound effects through one SoundPool, keyed by the path the game passes: an absolute path
 * is a file, any other path an asset of the app.
 */
public class PoputarSound {

    private static final String TAG = "musiccp_android_log_java:PoputarSound";
    private static final int MAX_STREAMS = 16;

    private final Context context;
    final SoundPool soundPool;
    /**
     * Sound id of every effect loaded so far, by path.
     */
    private final HashMap<String, Integer> soundIds = new HashMap<>();
    /**
     * Pan and gain of the newest streams, by stream id. The pool plays at most MAX_STREAMS at
     * once, so older ones are dropped.
     */
    private final LinkedHashMap<Integer, float[]> streams = new LinkedHashMap<Integer, float[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, float[]> eldest) {
            return size() > MAX_STREAMS;
        }
    };
    /**
     * Plays asked for before their effect finished loading, by sound id: loop, pitch, pan, gain.
     */
    private final HashMap<Integer, float[]> pending = new HashMap<>();
    private float effectsVolume = 1f;

    public PoputarSound(Context ctx) {
        context = ctx;
        soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                synchronized (PoputarSound.this) {
                    float[] p = pending.remove(soundId);
                    if (p != null && status == 0) start(soundId, p[0] != 0, p[1], p[2], p[3]);
                }
            }
        });
    }

    /**
     * Loads the effect once; later calls for the same path return the same sound id.
     * @return the sound id, or -1 when the file or asset can't be opened
     */
    public synchronized int preloadEffect(String path) {
        Integer soundId = soundIds.get(path);
        if (soundId != null) return soundId;
        try {
            if (path.startsWith("/")) {
                soundId = soundPool.load(path, 1);
            } else {
                // SoundPool keeps its own copy of the descriptor, so this one is closed here.
                try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                    soundId = soundPool.load(fd, 1);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "preloadEffect can't open " + path + ": " + e.getMessage());
            return -1;
        }
        soundIds.put(path, soundId);
        return soundId;
    }

    /**
     * Plays the effect, loading it first when needed. An effect still loading is played once its
     * load completes.
     * @param loop plays until stopped when true
     * @param pitch playback rate, 1 is normal
     * @param pan -1 left only, 0 centre, 1 right only
     * @param gain multiplies the effects volume
     * @return the stream id, 0 when nothing plays yet
     */
    public synchronized int playEffect(String path, boolean loop, float pitch, float pan, float gain) {
        int soundId = preloadEffect(path);
        if (soundId == -1) return 0;
        int streamId = start(soundId, loop, pitch, pan, gain);
        if (streamId == 0) pending.put(soundId, new float[]{loop ? 1 : 0, pitch, pan, gain});
        return streamId;
    }

    /**
     * Sets the effects volume, clamped to 0...1, for later effects and the streams playing.
     */
    public synchronized void setEffectsVolume(float volume) {
        effectsVolume = Math.max(0f, Math.min(1f, volume));
        for (Map.Entry<Integer, float[]> e : streams.entrySet()) {
            float[] v = volumes(e.getValue()[0], e.getValue()[1]);
            soundPool.setVolume(e.getKey(), v[0], v[1]);
        }
    }

    private int start(int soundId, boolean loop, float pitch, float pan, float gain) {
        float[] v = volumes(pan, gain);
        int streamId = soundPool.play(soundId, v[0], v[1], 1, loop ? -1 : 0, pitch);
        if (streamId != 0) streams.put(streamId, new float[]{pan, gain});
        Log.d(TAG, "play sound " + soundId + " stream " + streamId + " left " + v[0] + " right " + v[1] + " rate " + pitch);
        return streamId;
    }

    /**
     * Left and right volumes: gain times the effects volume, lowered on the side pan turns from.
     */
    private float[] volumes(float pan, float gain) {
        float v = effectsVolume * gain;
        return new float[]{clamp(v * Math.min(1f, 1f - pan)), clamp(v * Math.min(1f, 1f + pan))};
    }

    private static float clamp(float x) {
        return Math.max(0f, Math.min(1f, x));
    }
}
