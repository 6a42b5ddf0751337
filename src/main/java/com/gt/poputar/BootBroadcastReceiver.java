/*
 * On BOOT_COMPLETED, starts the launcher activity of package com.gt.musicalcp, but only when
 * "auto_start_enabled" in the "app_settings" preferences, which AutoStartManager writes, is true;
 * other actions are ignored.
 */
package com.gt.poputar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 开机自启动广播接收器
 * 监听设备启动完成事件，自动启动应用
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_AUTO_START_ENABLED = "auto_start_enabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("musiccp_android_log_java:BootBroadcastReceiver", "Device boot completed");

            // 检查自启动功能是否启用
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key counts as disabled, so nothing starts until auto-start has been
            // enabled at least once.
            boolean autoStartEnabled = prefs.getBoolean(KEY_AUTO_START_ENABLED, false);

            if (!autoStartEnabled) {
                Log.d("musiccp_android_log_java:BootBroadcastReceiver", "Auto-start disabled by user");
                return;
            }

            Log.d("musiccp_android_log_java:BootBroadcastReceiver", "Auto-start enabled, launching app");

            // 获取启动应用的意图
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.gt.musicalcp");

            if (launchIntent != null) {
                // The receiver's context is not an activity, so the new-task flag is required; if
                // no launch intent exists, nothing starts.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
