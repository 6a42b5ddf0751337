package com.gt.poputar;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.HashSet;
import java.util.Set;

/**
 * The phone's SoundPool as to loading, over Robolectric's (named in robolectric.properties). While
 * loadTime is above 0, a load completes that many milliseconds of the main looper's clock later,
 * when the pool's listener hears it, and until then playing that sound answers 0, as Android's
 * does. With 0 (each start) it is Robolectric's: play answers at once.
 */
@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {

    public static long loadTime;
    /** The descriptor of the asset loaded last. */
    public static FileDescriptor asset;
    private final Set<Integer> loading = new HashSet<>();

    @Implementation
    @Override
    protected int load(String path, int priority) {
        int soundId = super.load(path, priority);
        if (loadTime > 0) {
            loading.add(soundId);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                loading.remove(soundId);
                notifyPathLoaded(path, true);
            }, loadTime);
        }
        return soundId;
    }

    /** An asset: Robolectric's native load answers 0; while loads take time it loads as a file. */
    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        asset = fd;
        return loadTime > 0 ? load("asset@" + offset, priority) : 0;
    }

    @Implementation(minSdk = 34)
    @Override
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
        return loading.contains(soundId) ? 0 : super._play(soundId, left, right, priority, loop, rate, playerIId);
    }
}
