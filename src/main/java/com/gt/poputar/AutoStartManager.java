/*
 * Keeps an on/off auto-start setting in the "app_settings" preferences under "auto_start_enabled".
 * While the setting is enabled, it also holds a runtime-registered receiver that starts the app's
 * launcher activity on BOOT_COMPLETED. enableAutoStart and disableAutoStart each write the setting
 * first and then register or unregister that receiver. BootBroadcastReceiver reads the same file
 * and key.
 */
package com.gt.poputar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 自启动管理类
 * 用于注册BOOT_COMPLETED广播接收器，在开机时自动启动应用
 */
public class AutoStartManager {
    private static final String TAG = "AutoStartManager";
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_AUTO_START_ENABLED = "auto_start_enabled";

    private Context context;
    private BootBroadcastReceiver bootReceiver;
    /**
     * Tracks registration for this instance only, so repeated enable calls register once and
     * repeated disable calls unregister once.
     */
    private boolean isReceiverRegistered = false;

    public AutoStartManager(Context context) {
        // Only the application context is kept, so the registration and preference access are not
        // tied to the caller's activity.
        this.context = context.getApplicationContext();
        this.bootReceiver = new BootBroadcastReceiver();
    }

    /**
     * 启用自启动功能
     */
    public void enableAutoStart() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // isAutoStartEnabled call right after already returns true.
        prefs.edit().putBoolean(KEY_AUTO_START_ENABLED, true).apply();

        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
            context.registerReceiver(bootReceiver, filter);
            isReceiverRegistered = true;
            Log.d("musiccp_android_log_java:" + TAG, "Auto-start enabled and receiver registered");
        }
    }

    /**
     * 禁用自启动功能
     */
    public void disableAutoStart() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_AUTO_START_ENABLED, false).apply();

        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(bootReceiver);
                isReceiverRegistered = false;
                Log.d("musiccp_android_log_java:" + TAG, "Auto-start disabled and receiver unregistered");
            } catch (IllegalArgumentException e) {
                Log.w("musiccp_android_log_java:" + TAG, "Receiver was not registered", e);
            }
        }
    }

    /**
     * 检查自启动功能是否已启用
     * @return true 如果自启动已启用，false 否则
     */
    public boolean isAutoStartEnabled() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never written reads as false.
        return prefs.getBoolean(KEY_AUTO_START_ENABLED, false);
    }

    private class BootBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike BootBroadcastReceiver, this receiver does not check the stored setting.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.d("musiccp_android_log_java:" + TAG, "Boot completed, launching app");
                
                // 获取启动意图
                Intent launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage("com.gt.musicalcp");
                
                if (launchIntent != null) {
                    // A receiver's context is not an activity, so the new-task flag is needed; a
                    // null launch intent means the package has no launchable activity, and nothing
                    // starts.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        }
    }
}
