/*
 * Exercises PoputarActivity's music calls on Robolectric: background players by id against media
 * registered with ShadowMediaPlayer, screen brightness and its report to Unity, the music stream
 * volume, and the caching proxy against a local HTTP server. Each test begins with Host.start.
 * That clears the helper singletons and the record of Unity messages, so no state carries over
 * from an earlier test. Playback time follows the main looper's clock, so positions are checked
 * only after that clock has been moved by a known amount.
 */
package com.gt.poputar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerAndCacheTest {

    /**
     * Moves the main looper's clock ahead by ms and runs whatever falls due; ShadowMediaPlayer's
     * position follows that clock, so a playing player gains exactly ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A player plays, seeks, pauses and resumes by id; unknown ids and sources are refused. */
    @Test
    public void backgroundMusicPlaysByIdAndRefusesUnknownOnes() throws Exception {
        PoputarActivity a = Host.start();
        // The phone's decoder: the file is 4 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Only a registered source prepares, and the 4000 registered above is the length
        // getAllTime must give.
        int id = a.initBGM("/sdcard/song.mp3", false);
        assertTrue(id >= 0);
        assertTrue(a.playBGM(id));
        // Trace: playing from 0, 500 ms gives 500; after a seek to 1000, 300 ms paused stays at
        // 1000, and 200 ms after resuming gives 1200.
        idle(500);
        assertEquals(500, a.getBGMCurrentPosition(id));
        assertEquals(4000, a.getAllTime(id));
        a.seekBGMTo(id, 1000);
        // Runs the tasks already due without moving the clock, so the seek is read at exactly
        // 1000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, a.getBGMCurrentPosition(id));
        assertTrue(a.setBGMVolume(id, 0.3f));
        assertTrue(a.pauseBGM(id));
        idle(300);
        assertEquals(1000, a.getBGMCurrentPosition(id));
        assertTrue(a.resumeBGM(id));
        idle(200);
        assertEquals(1200, a.getBGMCurrentPosition(id));

        // A second player on the same file gets its own id, so stopping the first leaves this one
        // for stopAllBGM.
        int other = a.initBGM("/sdcard/song.mp3", true);
        assertTrue(other != id);
        assertTrue(a.stopBGM(id));
        // A stopped id is forgotten: stopping or playing it again fails, and its getters give -1.
        assertFalse(a.stopBGM(id));
        assertFalse(a.playBGM(id));
        assertEquals(-1, a.getBGMCurrentPosition(id));
        assertEquals(-1, a.getAllTime(id));
        assertTrue(a.stopAllBGM());
        // stopAllBGM removed other as well, so pausing it fails.
        assertFalse(a.pauseBGM(other));
        // An asset plays from its place in the package; nothing the decoder knows, and a missing
        // asset, cannot be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getAssets().openFd("click.wav")),
                new ShadowMediaPlayer.MediaInfo(10, 0));
        // The player is expected to take the asset through its descriptor, so the media is
        // registered through openFd rather than by name.
        assertTrue(a.initBGM("click.wav", false) >= 0);
        // This source was never registered with ShadowMediaPlayer, so preparing fails and -1 comes
        // back.
        assertEquals(-1, a.initBGM("/sdcard/unknown.mp3", false));
        // An asset that openFd cannot find also gives -1 rather than an exception.
        assertEquals(-1, a.initBGM("music/missing.mp3", false));
    }

    /** setBrightness is reported once as the 0..255 setting; a later outside change is not. */
    @Test
    public void brightnessIsWrittenAndReportedOnce() {
        PoputarActivity a = Host.start();
        // 0.5 is a fraction of full brightness, and it goes to the window's screenBrightness
        // unchanged.
        a.setBrightness(0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.5f, a.getBrightness(), 0.01f);
        // Changing the system setting afterwards must not produce a second OnBrightnessChanged.
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        shadowOf(Looper.getMainLooper()).idle();
        // 0.5 of 255 is 127.5, and the expected 127 shows the value is cut down, not rounded.
        assertEquals(Collections.singletonList("Game OnBrightnessChanged 127"), Host.sent().stream()
                .filter(s -> s.contains("OnBrightnessChanged")).collect(java.util.stream.Collectors.toList()));
    }

    /** The music stream is set and read as a fraction of its maximum. */
    @Test
    public void streamVolumeIsAFractionOfTheMaximum() {
        PoputarActivity a = Host.start();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        a.setStreamVolume(0.5f);
        // The level is rounded: with a maximum of 15, 7.5 becomes 8.
        assertEquals(Math.round(max * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Reading back gives level over maximum, 8/15 ≈ 0.533 in that case, so one step (1/max) is
        // the error allowed.
        assertEquals(0.5f, a.getStreamVolume(), 1f / max);
    }

    /**
     * The proxy passes a part and an error on without caching them; a whole read is passed on
     * and cached, after which the cached file itself is given.
     */
    @Test
    public void proxyPassesTheFileOnAndCachesItWhole() throws Exception {
        PoputarActivity a = Host.start();
        // Random(1) makes the same bytes on every run, and random content means a wrong offset
        // cannot match by chance.
        byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            if (!x.getRequestURI().getPath().equals("/song.mp3")) {
                // A length of -1 sends the status with no body.
                x.sendResponseHeaders(404, -1);
            } else if (range == null) {
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            } else {
                // substring(6) drops "bytes=", so "bytes=10-19" gives 10 and 19; the end is
                // inclusive, hence to - from + 1 = 10 bytes.
                String[] r = range.substring(6).split("-");
                int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[1]);
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                x.sendResponseHeaders(206, to - from + 1);
                x.getResponseBody().write(body, from, to - from + 1);
            }
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String url = base + "song.mp3";
            // Before any fetch nothing is stored: 0 percent and not cached.
            assertEquals(0, a.getPercent(url));
            assertFalse(a.isCached(url));
            String proxied = a.getProxyUrl(url);
            assertTrue(proxied.startsWith("http://127.0.0.1:"));

            HttpURLConnection part = (HttpURLConnection) new URL(proxied).openConnection();
            part.setRequestProperty("Range", "bytes=10-19");
            // The Range header reaches the origin, and its 206 and the ten bytes come back through
            // the proxy unchanged.
            assertEquals(206, part.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(body, 10, 20), part.getInputStream().readAllBytes());
            HttpURLConnection missing = (HttpURLConnection) new URL(a.getProxyUrl(base + "x.mp3")).openConnection();
            assertEquals(404, missing.getResponseCode());
            // Neither the partial read nor the 404 left a cached file.
            assertFalse(a.isCached(url));

            assertArrayEquals(body, new URL(proxied).openStream().readAllBytes());
            // The cache can be completed after the client has all the bytes, so this polls up to
            // 100 times at 50 ms, about 5 s.
            for (int i = 0; i < 100 && !a.isCached(url); i++) {
                Thread.sleep(50);
            }
            assertTrue(a.isCached(url));
            assertEquals(100, a.getPercent(url));
            // Once the file is cached, getProxyUrl gives the cached file's path instead of a URL,
            // and that file holds the whole body.
            assertArrayEquals(body, Files.readAllBytes(Paths.get(a.getProxyUrl(url))));
        } finally {
            // stop(0) closes the server at once, including when an assertion has failed.
            server.stop(0);
        }
    }
}
