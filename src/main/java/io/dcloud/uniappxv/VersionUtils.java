/*
 * Reports whether the device runs Android 10 (API 29) or later.
 */
package io.dcloud.uniappxv;

import android.os.Build;

public abstract class VersionUtils {
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
