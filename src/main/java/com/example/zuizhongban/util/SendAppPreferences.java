/*
 * Keeps an ordered list of custom send-target packages as one newline-joined string in the
 * voice_playback SharedPreferences. getPackages parses and filters that string, remember moves a
 * package to the front and remove drops one, and both rewrite the whole string through save.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Local MRU list for user-chosen send targets shown alongside fixed social shortcuts. */
public final class SendAppPreferences {
    private static final String KEY = "send_app_shortcuts";

    private SendAppPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("voice_playback", Context.MODE_PRIVATE);
    }

    /**
     * Rejects null, empty and the two fixed shortcut packages, so those never enter or come back
     * from the custom list.
     */
    private static boolean isCustomApp(String packageName) {
        return packageName != null && !packageName.isEmpty()
                && !"com.tencent.mm".equals(packageName)
                && !"com.tencent.mobileqq".equals(packageName);
    }

    public static List<String> getPackages(Context context) {
        // LinkedHashSet drops duplicates while keeping the stored order. An empty stored value
        // splits into a single empty string, which isCustomApp rejects, so the result is an empty
        // list.
        Set<String> packages = new LinkedHashSet<>();
        // Fixed apps are filtered out of the custom grid.
        for (String pkg : preferences(context).getString(KEY, "").split("\n")) {
            if (isCustomApp(pkg)) {
                packages.add(pkg);
            }
        }
        return new ArrayList<>(packages);
    }

    public static void remember(Context context, String packageName) {
        if (!isCustomApp(packageName)) {
            return;
        }
        // Removing first and then inserting at index 0 moves a repeated choice to the front
        // instead of adding it twice: remembering a in [b, a] gives [a, b].
        List<String> packages = getPackages(context);
        packages.remove(packageName);
        packages.add(0, packageName);
        save(context, packages);
    }

    public static void remove(Context context, String packageName) {
        List<String> packages = getPackages(context);
        // Only writes back when the package was actually in the list.
        if (packages.remove(packageName)) {
            save(context, packages);
        }
    }

    private static void save(Context context, List<String> packages) {
        StringBuilder value = new StringBuilder();
        for (String pkg : packages) {
            if (value.length() > 0) {
                value.append('\n');
            }
            value.append(pkg);
        }
        // apply commits asynchronously, and a later getPackages in the same process reads the new
        // value.
        preferences(context).edit().putString(KEY, value.toString()).apply();
    }
}
