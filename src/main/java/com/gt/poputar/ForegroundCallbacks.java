package com.gt.poputar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole goes to the background and comes back. One instance
 * is registered as the Application's activity-lifecycle callbacks by init.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "musiccp_android_log_java:ForegroundCallbacks";
    /**
     * How long after the last pause no activity may resume before the app counts as background.
     * It covers the gap while one activity of the app replaces another.
     */
    public static final long CHECK_DELAY = 500;

    public static ForegroundCallbacks instance;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private final Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground, paused = true;
    private Runnable check;

    private ForegroundCallbacks(Application application) {
        this.application = application;
    }

    /**
     * Returns the instance registered with this Application, registering one on the first call.
     */
    public static ForegroundCallbacks init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new ForegroundCallbacks(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Same as init with the context's Application.
     */
    public static ForegroundCallbacks get(Context ctx) {
        return init((Application) ctx.getApplicationContext());
    }

    /**
     * The instance made by init; null before init ran.
     */
    public static ForegroundCallbacks get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * A removed listener hears of no later transition.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The first resume while in the background tells every listener onBecameForeground, and
     * cancels a pending background check.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) handler.removeCallbacks(check);
        if (wasBackground) {
            Log.i(TAG, "became foreground");
            for (Listener l : listeners) l.onBecameForeground();
        }
    }

    /**
     * When no activity resumes within CHECK_DELAY, every listener hears onBecameBackground once.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) handler.removeCallbacks(check);
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    Log.i(TAG, "became background");
                    for (Listener l : listeners) l.onBecameBackground();
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
