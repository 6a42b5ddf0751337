/*
 * Reads device facts and opens app-store pages for an Android app. A lazily built singleton holds
 * an activity, but no method here reads it; the static isInstalledApp and launchAppDetail need no
 * instance at all. Errors while reading memory or starting the store are printed and swallowed,
 * not thrown.
 */
package com.gt.poputar.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gt.poputar.PoputarActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemInfoHelper {
    public static SystemInfoHelper SystemInfoHelperInstance;
    private Activity activity;

    private SystemInfoHelper() {
    	this.activity = PoputarActivity.sContext;
    }

    private SystemInfoHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first getInstance call fixes the activity: this overload takes PoputarActivity.sContext
     * at that moment, and later calls to either overload return the same instance unchanged.
     */
    public static SystemInfoHelper getInstance() {
        if (SystemInfoHelperInstance == null)
        	SystemInfoHelperInstance = new SystemInfoHelper();
          
        return SystemInfoHelperInstance;
    }
    
    public static SystemInfoHelper getInstance(Activity activity) {
        if (SystemInfoHelperInstance == null)
        	SystemInfoHelperInstance = new SystemInfoHelper(activity);
          
        return SystemInfoHelperInstance;
    }

    public float getTotalRam() {
        String mTotal = null;
        
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String firstLine = reader.readLine();
           
            // The first line of /proc/meminfo has the form "MemTotal:  4194304 kB", so token 1
            // after splitting on whitespace is the total in kilobytes.
            mTotal = firstLine.split("\\s+")[1];
           
            reader.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        
        float mRam = 0.0F;
         
        if (mTotal != null)
            mRam = Float.valueOf(mTotal).floatValue() / 1048576.0f;

        return mRam;
    }
    
    public String getCountryInfo()
    {
      return Locale.getDefault().getCountry();
    }
    
    public static boolean isInstalledApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = null;

        // Android 13 (TIRAMISU) added the PackageInfoFlags overload and older releases take the
        // int flags form; in both, 0 asks for no extra package data.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list = pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L));
        } else {
            list = pm.getInstalledPackages(0);
        }

        List<String> pName = new ArrayList<String>();
        if(list!=null){
            for (int i = 0; i < list.size(); i++) {
                pName.add(list.get(i).packageName);
            }
        }
        // Exact, case-sensitive match against the collected names; false when the list is empty.
        return pName.contains(packageName);
    }
    
    public static void launchAppDetail(Context ctx, String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) return;

            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With a market package given, only that store app may handle the intent; without one,
            // any app that handles the URI may respond.
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);

            // NEW_TASK lets a Context that is not an activity start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
