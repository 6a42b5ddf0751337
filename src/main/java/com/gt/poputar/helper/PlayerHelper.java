package com.gt.poputar.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.gt.poputar.PoputarActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background-music players kept by id, the screen brightness, the music stream volume and a
 * streaming cache, all on PoputarActivity.getAppActivity().
 */
public class PlayerHelper {
    private static final String TAG = "musiccp_android_log_java:PlayerHelper";
    public static PlayerHelper helper;
    private final Map<Integer, MediaPlayer> players = new ConcurrentHashMap<>();
    private int nextId = 0;
    /** Content length of each URL whose copy is being written, for getPercent. */
    private final Map<String, Long> totals = new ConcurrentHashMap<>();
    /** URLs whose copy a proxy connection is writing now; one writer per URL. */
    private final Set<String> downloading = ConcurrentHashMap.newKeySet();
    private ServerSocket proxy;

    private PlayerHelper() {
    }

    public static PlayerHelper getHelper() {
        if (helper == null) {
            helper = new PlayerHelper();
        }
        return helper;
    }

    /**
     * Prepares a player for a local file (a path starting with "/"), a URL (one with "://") or
     * otherwise an asset. Returns its new id, or -1 when it cannot be prepared.
     */
    public int initBGM(String path, boolean loop) {
        MediaPlayer mp = new MediaPlayer();
        try {
            if (path.startsWith("/") || path.contains("://")) {
                mp.setDataSource(path);
            } else {
                try (AssetFileDescriptor afd = PoputarActivity.getAppActivity().getAssets().openFd(path)) {
                    mp.setDataSource(afd);
                }
            }
            mp.setLooping(loop);
            mp.prepare();
        } catch (Exception e) {
            Log.e(TAG, "initBGM failed: " + path, e);
            mp.release();
            return -1;
        }
        players.put(nextId, mp);
        return nextId++;
    }

    /** Starts the player; false when the id is unknown. */
    public boolean playBGM(int id) {
        MediaPlayer mp = players.get(id);
        if (mp == null) return false;
        mp.start();
        return true;
    }

    /** Position in milliseconds, -1 for an unknown id. */
    public long getBGMCurrentPosition(int id) {
        MediaPlayer mp = players.get(id);
        return mp == null ? -1 : mp.getCurrentPosition();
    }

    /** Sets both channels to volume (0 to 1); false when the id is unknown. */
    public boolean setBGMVolume(int id, float volume) {
        MediaPlayer mp = players.get(id);
        if (mp == null) return false;
        mp.setVolume(volume, volume);
        return true;
    }

    /** Pauses the player; false when the id is unknown. */
    public boolean pauseBGM(int id) {
        MediaPlayer mp = players.get(id);
        if (mp == null) return false;
        mp.pause();
        return true;
    }

    /** Continues a paused player from where it stopped; false when the id is unknown. */
    public boolean resumeBGM(int id) {
        return playBGM(id);
    }

    /** Stops and releases the player and forgets its id; false when the id is unknown. */
    public boolean stopBGM(int id) {
        MediaPlayer mp = players.remove(id);
        if (mp == null) return false;
        mp.stop();
        mp.release();
        return true;
    }

    /** Stops and releases every player; afterwards no id is known. */
    public boolean stopAllBGM() {
        for (Integer id : players.keySet()) {
            stopBGM(id);
        }
        return true;
    }

    /** Moves the player to position milliseconds; an unknown id is ignored. */
    public void seekBGMTo(int id, long position) {
        MediaPlayer mp = players.get(id);
        if (mp != null) mp.seekTo((int) position);
    }

    /** Length in milliseconds, -1 for an unknown id. */
    public long getAllTime(int id) {
        MediaPlayer mp = players.get(id);
        return mp == null ? -1 : mp.getDuration();
    }

    /**
     * Sets the activity window's brightness (0 to 1) and writes the system setting as 0 to 255,
     * the change PoputarActivity's BrightnessObserver reports.
     */
    public void setBrightness(float brightness) {
        final Activity activity = PoputarActivity.getAppActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = brightness;
                activity.getWindow().setAttributes(lp);
            }
        });
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    (int) (brightness * 255));
        } catch (SecurityException e) {
            // Without the "modify system settings" grant only the window changes.
            Log.e(TAG, "setBrightness: no WRITE_SETTINGS", e);
        }
    }

    /** The system brightness setting as 0 to 1 (1 when it cannot be read). */
    public float getBrightness() {
        return Settings.System.getInt(PoputarActivity.getAppActivity().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    }

    /** Sets the music stream to volume (0 to 1) of its maximum, rounded to the nearest step. */
    public void setStreamVolume(float volume) {
        AudioManager am = audioManager();
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.round(volume * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /** The music stream's volume as a fraction of its maximum. */
    public float getStreamVolume() {
        AudioManager am = audioManager();
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager audioManager() {
        return (AudioManager) PoputarActivity.getAppActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The cached file's path once all of url is cached; otherwise a 127.0.0.1 URL whose reading
     * fetches url, passes it on and writes the copy. url itself if the proxy cannot start.
     */
    public String getProxyUrl(String url) {
        if (isCached(url)) return cacheFile(url).getAbsolutePath();
        try {
            synchronized (this) {
                if (proxy == null) {
                    proxy = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                while (true) {
                                    final Socket s = proxy.accept();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            serve(s);
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "proxy stopped", e);
                            }
                        }
                    }, "PlayerHelper-proxy");
                    t.setDaemon(true);
                    t.start();
                }
            }
            return "http://127.0.0.1:" + proxy.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getProxyUrl: proxy did not start", e);
            return url;
        }
    }

    /**
     * Answers one proxy request: fetches the URL in its path (passing a Range on), relays status,
     * headers and body, and while the answer is the whole file writes it to url's ".part" file,
     * renamed to the cache file once complete.
     */
    private void serve(Socket client) {
        String url = null;
        boolean copy = false;
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            url = URLDecoder.decode(in.readLine().split(" ")[1].substring(1), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                if (h.toLowerCase().startsWith("range:")) conn.setRequestProperty("Range", h.substring(6).trim());
            }
            int code = conn.getResponseCode();
            long total = conn.getContentLengthLong();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
            for (String k : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                if (conn.getHeaderField(k) != null) head.append(k).append(": ").append(conn.getHeaderField(k)).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
            copy = code == 200 && downloading.add(url);
            File part = new File(cacheFile(url).getPath() + ".part");
            if (copy) totals.put(url, total);
            try (InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                 OutputStream file = copy ? new FileOutputStream(part) : null) {
                byte[] buf = new byte[8192];
                for (int n; body != null && (n = body.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    if (copy) file.write(buf, 0, n);
                }
            }
            if (copy && (total < 0 || part.length() == total)) part.renameTo(cacheFile(url));
        } catch (Exception e) {
            Log.e(TAG, "proxy request failed: " + url, e);
        } finally {
            if (copy) downloading.remove(url);
        }
    }

    /** How much of url is cached, 0 to 100; 0 for a URL never fetched through the proxy. */
    public int getPercent(String url) {
        if (isCached(url)) return 100;
        Long total = totals.get(url);
        long have = new File(cacheFile(url).getPath() + ".part").length();
        return total == null || total <= 0 ? 0 : (int) (have * 100 / total);
    }

    /** Whether all of url is in the cache folder. */
    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    /** The cache file of url in the app's cache folder, named by a hash of the URL. */
    private File cacheFile(String url) {
        return new File(PoputarActivity.getAppActivity().getCacheDir(),
                "bgm_" + UUID.nameUUIDFromBytes(url.getBytes()));
    }
}
