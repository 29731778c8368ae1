/*
 * Makes a window draw edge to edge behind transparent status and navigation bars.
 */
package io.dcloud.uniappxv;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class StatusBarHelper {

    public static final void makeWindowTransparent(final Window window) {
        // Adds the layout-stable, hide-navigation and fullscreen layout flags to the existing
        // system UI flags instead of replacing them.
        window.getDecorView().setSystemUiVisibility(
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            | window.getDecorView().getSystemUiVisibility()
        );
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // setNavigationBarContrastEnforced exists from API 29, so older versions skip it; turning
        // it off stops the system drawing a scrim behind a transparent navigation bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

    }

}
