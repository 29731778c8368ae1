// Stand-in for the script runtime library's IUniDeviceAdapter: written from its callers in this project.
// A Java interface so that implementations can call the defaults as IUniDeviceAdapter.super.x().
package io.dcloud.uts.baselib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public interface IUniDeviceAdapter {
    int getStatusHeight(Context context);

    boolean hasNotchInScreen(Activity activity);

    /** True when the device maker or brand is the given name (any letter case). */
    default boolean isAppointPhone(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    /** Xiaomi: system property ro.miui.notch is 1. */
    default boolean hasNotchInXiaomi() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method getInt = properties.getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Throwable e) {
            return false;
        }
    }

    /** vivo: FtFeature reports the notch feature (0x20). */
    default boolean hasNotchInVivo(Activity activity) {
        try {
            Class<?> feature = activity.getClassLoader().loadClass("android.util.FtFeature");
            Method isFeatureSupport = feature.getMethod("isFeatureSupport", int.class);
            return (Boolean) isFeatureSupport.invoke(null, 0x20);
        } catch (Throwable e) {
            return false;
        }
    }

    /** OPPO: the system declares the screen-heteromorphism feature. */
    default boolean hasNotchInOppo(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /** Huawei and honor: HwNotchSizeUtil.hasNotchInScreen(). */
    default boolean hasNotchInHuawei(Activity activity) {
        try {
            Class<?> util = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            return (Boolean) util.getMethod("hasNotchInScreen").invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Android 9 and later: the window's DisplayCutout, or null when there is none, the window is not
     * attached yet, or the system is older.
     */
    default Object isAndroidP(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity.getWindow() == null) {
            return null;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
