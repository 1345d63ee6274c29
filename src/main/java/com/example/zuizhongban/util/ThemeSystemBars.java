/*
 * Sets status and navigation bar icon contrast and bar colors from the light_system_bars boolean
 * resource and the app color resources. The light status icon flag needs API 23 and the light
 * navigation icon flag needs API 27. Below those levels each bar gets a fixed color instead of the
 * app background.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.zuizhongban.R;

/** Matches Android system-bar icon contrast with the light or dark resource theme. */
public final class ThemeSystemBars {
    private ThemeSystemBars() {
    }

    public static void apply(Activity activity) {
        boolean lightBars = activity.getResources().getBoolean(R.bool.light_system_bars);
        View decor = activity.getWindow().getDecorView();
        // Starts from the current flags and only sets or clears the light-bar bits, so other flags
        // already on the decor view are kept.
        int visibility = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            visibility = lightBars ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            visibility = lightBars ? visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(visibility);
        // Below API 23 dark status icons cannot be requested, so the brand fill color is used in
        // place of the app background.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? R.color.background_app : R.color.brand_primary_fill));
        // Below API 27 the navigation icon contrast cannot be changed, so a fixed color literal is
        // used there.
        activity.getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                ? ContextCompat.getColor(activity, R.color.background_app)
                : 0xFF101820);
    }
}
