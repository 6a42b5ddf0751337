package com.gt.poputar;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's AudioTrack, over Robolectric's, keeping the 16-bit samples written to it, which Robolectric's drops. */
@Implements(AudioTrack.class)
public class ShadowWritingAudioTrack extends ShadowAudioTrack {

    public static final List<short[]> written = new CopyOnWriteArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        written.add(Arrays.copyOfRange(data, offset, offset + size));
        return size;
    }
}
