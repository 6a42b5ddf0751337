/*
 * Plain stand-in for the game's native signal-processing side (Mp3Decoder, AudioRecordHelper):
 * the least real work that lets the Java code run and show its results. Decoding is handed back
 * to Mp3Decoder.decode, MP3 encoding to jump3r through com.gt.poputar.stub.Mp3Encoder, the
 * resampler is a plain averaging decimator to 8000 Hz, echo cancellation leaves the microphone
 * samples as they are and finds no delay, and fftw reports each frame's number and RMS level
 * (and how far the reference has been read).
 * PCM files are 16-bit little-endian, as on the host.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include "unity.h"

#define CHUNK 4096

/* The settings the last initLame kept. */
static int lame_in_rate = 44100, lame_channels = 2, lame_out_rate = 44100, lame_bitrate = 128, lame_quality = 2;

static FILE *open_file(JNIEnv *env, jstring path, const char *mode) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, mode);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return file;
}

/* An Mp3Encoder writing to mp3 with the kept settings, or NULL with its exception pending. */
static jobject encoder_open(JNIEnv *env, jstring mp3, jclass *cls) {
    *cls = (*env)->FindClass(env, "com/gt/poputar/stub/Mp3Encoder");
    jmethodID init = (*env)->GetMethodID(env, *cls, "<init>", "(Ljava/lang/String;IIIII)V");
    return (*env)->NewObject(env, *cls, init, mp3, lame_in_rate, lame_channels, lame_out_rate, lame_bitrate, lame_quality);
}

/* Hands count samples to the encoder; false once Java threw. */
static int encoder_write(JNIEnv *env, jobject enc, jclass cls, const short *pcm, int count) {
    jbyteArray bytes = (*env)->NewByteArray(env, count * 2);
    (*env)->SetByteArrayRegion(env, bytes, 0, count * 2, (const jbyte *) pcm);
    (*env)->CallVoidMethod(env, enc, (*env)->GetMethodID(env, cls, "write", "([B)V"), bytes);
    (*env)->DeleteLocalRef(env, bytes);
    return !(*env)->ExceptionCheck(env);
}

static void encoder_close(JNIEnv *env, jobject enc, jclass cls) {
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, enc, (*env)->GetMethodID(env, cls, "close", "()V"));
    }
}

static short clamp16(long long v) {
    return (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
}

/* playPCM's soft mix of two scaled samples: the sum less their product over 2^16, clamped. */
static short mix(short a, float va, short b, float vb) {
    long long x = (int) (a * va), y = (int) (b * vb);
    return clamp16(x + y - ((x * y) >> 16));
}

/* playPCM's user-file offset in bytes: doubled, rounded toward zero to 884, at least 884 in size. */
static int offset_bytes(int offset) {
    int b = offset * 2;
    if (b > 0) {
        b = b <= 884 ? 884 : b - b % 884;
    } else if (b < 0) {
        b = b >= -884 ? -884 : b - b % 884;
    }
    return b;
}

/* Mp3Decoder */
JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_initLame(JNIEnv *env, jclass c, jint inRate, jint channels, jint outRate, jint bitrate, jint quality) {
    lame_in_rate = inRate;
    lame_channels = channels;
    lame_out_rate = outRate;
    lame_bitrate = bitrate;
    lame_quality = quality;
}

/* Decoding is the host's: runs decode(in, out) on the instance decodeMp3 prepared. */
JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_getMp3Data(JNIEnv *env, jclass c, jobject assets, jstring in, jstring out) {
    jobject instance = (*env)->GetStaticObjectField(env, c,
            (*env)->GetStaticFieldID(env, c, "instance", "Lcom/gt/poputar/Mp3Decoder;"));
    (*env)->CallVoidMethod(env, instance,
            (*env)->GetMethodID(env, c, "decode", "(Ljava/lang/String;Ljava/lang/String;)V"), in, out);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_closeSLEngine(JNIEnv *env, jclass c) {
    /* no audio engine is opened by this stand-in */
}

/*
 * Mixes the stereo source in with the mono user file out as playPCM does (user offset by skip,
 * a negative offset delays the user with silence) until either ends, and encodes it to mp3.
 */
JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_toMp3(JNIEnv *env, jclass c, jstring in, jstring out, jstring mp3, jfloat srcVol, jfloat dstVol, jint skip) {
    FILE *src = open_file(env, in, "rb"), *usr = open_file(env, out, "rb");
    if (src && usr) {
        int offset = offset_bytes(skip), silence = offset < 0 ? -offset / 2 : 0;
        if (offset > 0) {
            fseek(usr, offset, SEEK_SET);
        }
        jclass cls;
        jobject enc = encoder_open(env, mp3, &cls);
        short s[CHUNK * 2], u[CHUNK], o[CHUNK * 2];
        int n = enc ? CHUNK : 0;
        while (n == CHUNK) {
            n = (int) fread(s, 4, CHUNK, src);
            int quiet = silence < n ? silence : n;
            for (int i = 0; i < quiet; i++) {
                u[i] = 0;
            }
            silence -= quiet;
            int m = quiet + (int) fread(u + quiet, 2, n - quiet, usr);
            n = m < n ? m : n;
            for (int i = 0; i < n; i++) {
                o[2 * i] = mix(s[2 * i], srcVol, u[i], dstVol);
                o[2 * i + 1] = mix(s[2 * i + 1], srcVol, u[i], dstVol);
            }
            if (n > 0 && !encoder_write(env, enc, cls, o, n * 2)) {
                break;
            }
        }
        if (enc) {
            encoder_close(env, enc, cls);
        }
    }
    if (src) {
        fclose(src);
    }
    if (usr) {
        fclose(usr);
    }
}

/* AudioRecordHelper */
JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_initLame(JNIEnv *env, jclass c, jint inRate, jint channels, jint outRate, jint bitrate, jint quality) {
    Java_com_gt_poputar_Mp3Decoder_initLame(env, c, inRate, channels, outRate, bitrate, quality);
}

/* Encodes the mono recording less its first micDelay ms, copied to each kept channel. */
JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_PCMtoMp3(JNIEnv *env, jclass c, jstring pcm, jstring mp3, jint micDelay) {
    FILE *file = open_file(env, pcm, "rb");
    if (!file) {
        return;
    }
    fseek(file, (long) micDelay * lame_in_rate / 1000 * 2, SEEK_SET);
    jclass cls;
    jobject enc = encoder_open(env, mp3, &cls);
    short in[CHUNK], o[CHUNK * 2]; /* LAME takes one or two channels */
    int n = enc ? CHUNK : 0;
    while (n == CHUNK) {
        n = (int) fread(in, 2, CHUNK, file);
        for (int i = 0; i < n * lame_channels; i++) {
            o[i] = in[i / lame_channels];
        }
        if (n > 0 && !encoder_write(env, enc, cls, o, n * lame_channels)) {
            break;
        }
    }
    if (enc) {
        encoder_close(env, enc, cls);
    }
    fclose(file);
}

/* Resampler: each output is the mean of the input samples that fall in its 1/8000 s. */
static int rs_rate;
static long long rs_n, rs_sum;
static int rs_count, frame_number;

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_initResampler(JNIEnv *env, jclass c, jint rate, jint padMil) {
    rs_rate = rate;
    rs_n = rs_sum = rs_count = 0;
    frame_number = 0;
}

JNIEXPORT jint JNICALL Java_com_gt_poputar_AudioRecordHelper_resample(JNIEnv *env, jclass c, jshortArray input, jint inOffset, jint num, jshortArray out, jint outOffset, jint limit) {
    short *in = malloc(sizeof(short) * num), *res = malloc(sizeof(short) * (limit > 0 ? limit : 1));
    (*env)->GetShortArrayRegion(env, input, inOffset, num, in);
    int written = 0;
    for (int i = 0; i < num; i++, rs_n++) {
        rs_sum += in[i];
        rs_count++;
        if ((rs_n + 1) * 8000 / rs_rate != rs_n * 8000 / rs_rate) {
            if (written < limit) {
                res[written++] = (short) (rs_sum / rs_count);
            }
            rs_sum = rs_count = 0;
        }
    }
    (*env)->SetShortArrayRegion(env, out, outOffset, written, res);
    free(in);
    free(res);
    return written;
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_releaseResampler(JNIEnv *env, jclass c) {
    frame_number = 0;
}

/* Echo cancellation: only the reference file is read, 8000 Hz 16-bit PCM after a 44-byte header. */
static FILE *ref_file;

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_initAec(JNIEnv *env, jclass c, jstring path, jint start) {
    ref_file = open_file(env, path, "rb");
    if (ref_file) {
        fseek(ref_file, 44 + start * 16L, SEEK_SET);
    }
}

JNIEXPORT jint JNICALL Java_com_gt_poputar_AudioRecordHelper_getRefBuf(JNIEnv *env, jclass c, jshortArray buffer) {
    if (!ref_file) {
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, buffer);
    short *samples = malloc(sizeof(short) * length);
    int n = (int) fread(samples, 2, length, ref_file);
    (*env)->SetShortArrayRegion(env, buffer, 0, n, samples);
    free(samples);
    return n;
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_seekRefFile(JNIEnv *env, jclass c, jlong pos) {
    if (ref_file) {
        fseek(ref_file, (long) pos, SEEK_SET);
    }
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_releaseAEC(JNIEnv *env, jclass c) {
    if (ref_file) {
        fclose(ref_file);
        ref_file = NULL;
    }
    frame_number = 0;
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_processBuffer(JNIEnv *env, jclass c, jshortArray mic, jshortArray ref) {
    /* no echo cancellation: the microphone samples stay as they are */
}

JNIEXPORT jint JNICALL Java_com_gt_poputar_AudioRecordHelper_aecDelayByFrame(JNIEnv *env, jclass c, jshortArray buffer, jint lower) {
    return -1;
}

JNIEXPORT jint JNICALL Java_com_gt_poputar_AudioRecordHelper_aecDelay(JNIEnv *env, jclass c, jshortArray buffer) {
    return -1;
}

/*
 * The frame analysis: reports "<number> <RMS level>", numbered from 0 in each recording, and while
 * echo cancellation reads a reference, " ref <ms>": how far into it the reading has come.
 */
JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_fftw(JNIEnv *env, jclass c, jfloatArray frame, jboolean aligned) {
    jsize length = (*env)->GetArrayLength(env, frame);
    float *samples = (*env)->GetFloatArrayElements(env, frame, NULL);
    double sum = 0;
    for (int i = 0; i < length; i++) {
        sum += (double) samples[i] * samples[i];
    }
    (*env)->ReleaseFloatArrayElements(env, frame, samples, JNI_ABORT);
    char level[32], text[64];
    float_text(env, (float) sqrt(length ? sum / length : 0), level, sizeof level);
    int used = snprintf(text, sizeof text, "%d %s", frame_number++, level);
    if (ref_file) {
        snprintf(text + used, sizeof text - used, " ref %ld", (ftell(ref_file) - 44) / 16);
    }
    unity_send(env, "AudioRecordHelper", "fftw", text);
}
