package com.gt.poputar.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens this app's page in an app store.
 */
public class MarketUtils {

    private static final String TAG = "musiccp_android_log_java:MarketUtils";
    private static final String GOOGLE_PLAY = "com.android.vending";

    public static MarketUtils tools;

    public static MarketUtils getTools() {
        if (tools == null) {
            tools = new MarketUtils();
        }
        return tools;
    }

    /**
     * Opens the app's store page through SystemInfoHelper.launchAppDetail: in Google Play when it
     * is installed, else in any app that handles market://details links.
     * @return true when a store page was started, false when no app handles it
     */
    public boolean startMarket(Activity activity) {
        String marketPkg = SystemInfoHelper.isInstalledApp(activity, GOOGLE_PLAY) ? GOOGLE_PLAY : null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.setPackage(marketPkg);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w(TAG, "no app store handles " + intent.getData());
            return false;
        }
        SystemInfoHelper.launchAppDetail(activity, activity.getPackageName(), marketPkg);
        Log.d(TAG, "store page opened in " + (marketPkg != null ? marketPkg : "any store"));
        return true;
    }
}
