package com.gt.poputar.stub;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Part of the plain stand-in for the game's native side (stubs/native/dsp.c): the MP3 encoding
 * that the C stand-in hands on to jump3r, the served Java port of LAME. Only the C side calls it.
 */
public class Mp3Encoder {

    private final LameEncoder encoder;
    private final FileOutputStream out;
    private final byte[] mp3;

    /**
     * Opens mp3Path for writing. The PCM given to write is 16-bit little-endian at inRate with
     * channels interleaved; the file is constant bit rate (kbit/s) at outRate with LAME's quality.
     */
    public Mp3Encoder(String mp3Path, int inRate, int channels, int outRate, int bitrate, int quality) throws IOException {
        AudioFormat pcm = new AudioFormat(inRate, 16, channels, true, false);
        encoder = new LameEncoder(pcm, bitrate, LameEncoder.CHANNEL_MODE_AUTO, quality, false);
        encoder.setFormat(pcm, new AudioFormat(outRate, 16, channels, true, false));
        mp3 = new byte[encoder.getMP3BufferSize()];
        out = new FileOutputStream(mp3Path);
    }

    /**
     * Encodes all of pcm and writes the MP3 frames that are ready.
     */
    public void write(byte[] pcm) throws IOException {
        int step = encoder.getPCMBufferSize();
        for (int i = 0; i < pcm.length; i += step) {
            out.write(mp3, 0, encoder.encodeBuffer(pcm, i, Math.min(step, pcm.length - i), mp3));
        }
    }

    /**
     * Writes the last frames and closes the file.
     */
    public void close() throws IOException {
        out.write(mp3, 0, encoder.encodeFinish(mp3));
        encoder.close();
        out.close();
    }
}
