/*
 * Reports whether the device screen has a notch or cutout by combining several independent probes.
 * hasNotchScreen ORs them in order and stops at the first true: a system property read only on one
 * manufacturer, two reflection calls into vendor utility classes, a package-manager feature flag,
 * and on Android P and later the window's DisplayCutout. Each reflection probe loads its class
 * through the activity's class loader and turns any failure into false or 0. On devices that lack
 * a vendor class, the check therefore falls through to the next probe.
 */
package com.gt.poputar;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 检测设备刘海屏的工具类
 */
public class NotchScreen {
    private static final String TAG = "NotchScreen";

    /**
     * VIVO android P版本左上角刘海标识符
     */
    public static final int VIVO_FILLET = 0x08;//Use a bitmask to get a single Bit;
    /**
     * VIVO android P版本刘海标识符
     */
    public static final int VIVO_NOTCH = 0x20;//Use a bitmask to get a single Bit;

    /**
     * 判断是否刘海屏
     *
     * @return true：设备使用刘海屏，false：设备未使用刘海屏
     */
    public static boolean hasNotchScreen() {
        // Relies on the static PoputarActivity.sContext, so that activity must be set before this
        // overload is called.
        return hasNotchScreen(PoputarActivity.sContext);
    }

    /**
     * 判断是否刘海屏
     */
    public static boolean hasNotchScreen(Activity activity) {
        // The property value must be exactly 1. getInt yields 0 on other manufacturers and on any
        // reflection failure, so those devices move on to the later probes.
        return getInt("ro.miui.notch", activity)
                == 1
                || hasNotchAtHuawei(activity)
                || hasNotchAtOPPO(activity)
                || hasNotchAtVivo(activity)
                || isAndroidP(activity) != null;
    }

    /**
     * Returns the cutout rather than a boolean. The result is null below API 28, when the decor
     * view has no root insets yet (getRootWindowInsets is null before the view is attached), or
     * when the display has no cutout.
     */
    public static DisplayCutout isAndroidP(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //状态栏顶部
            View rootView = activity.getWindow().getDecorView();
            if (rootView != null) {
                WindowInsets insets = rootView.getRootWindowInsets();
                if (insets != null) {
                    return insets.getDisplayCutout();
                }
            }
        }
        return null;
    }

    /**
     * 获取int类型的系统属性（仅小米设备），失败时返回0
     */
    public static int getInt(String key, Activity activity) {
        int result = 0;
        if (isXiaomi()) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                // SystemProperties is a hidden platform class, so it is reached by name and its
                // static getInt is invoked with the key and a default.
                @SuppressWarnings("rawtypes")
                Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
                //参数类型
                @SuppressWarnings("unchecked")
                Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[2];
                params[0] = key;
                params[1] = Integer.valueOf(0);
                // The default of 0 passed here is what a device without the key returns, the same
                // value used on failure.
                result = (Integer) getInt.invoke(SystemProperties, params);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "getInt ClassNotFoundException", e);
                return result;
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "getInt NoSuchMethodException", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "getInt IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "getInt IllegalArgumentException", e);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "getInt InvocationTargetException", e);
            }
        }
        return result;
    }

    /**
     * 是否是小米手机
     *
     * @return 小米手机True
     */
    public static boolean isXiaomi() {
        return "Xiaomi".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * 判断华为机型是否有刘海屏
     *
     * @return true:有刘海屏，false：无刘海屏
     */
    public static boolean hasNotchAtHuawei(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Invoked as a static method. A null or non-Boolean result fails the cast or unboxing,
            // lands in the generic catch, and yields false.
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
            return ret;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.d(TAG, "hasNotchAtHuawei Exception", e);
        }
        return ret;
    }

    /**
     * Vivo是否有刘海屏
     *
     * @return true:有刘海屏，false：无刘海屏
     */
    public static boolean hasNotchAtVivo(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH is tried first, and VIVO_FILLET only if that reports false; either one
            // being supported gives true.
            ret = (Boolean) method.invoke(FtFeature, VIVO_NOTCH);
            if (!ret) {
                ret = (Boolean) method.invoke(FtFeature, VIVO_FILLET);
            }
            return ret;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.d(TAG, "hasNotchAtVivo Exception", e);
        }
        return ret;
    }

    /**
     * 判断OPPO是否有刘海屏
     *
     * @return true:有刘海屏，false：无刘海屏
     */
    public static boolean hasNotchAtOPPO(Activity context) {
        // Uses a system feature string instead of reflection, so there is no class lookup to fail;
        // it returns false where the feature is absent.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
}
