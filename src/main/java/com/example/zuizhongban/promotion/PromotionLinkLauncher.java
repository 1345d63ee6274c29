/*
 * Opens a promotion's target app page, first in the device's own app store and otherwise in a web
 * browser. The device brand and manufacturer choose a store family. The market policy turns the
 * promotion's configured link for that family into a native details URI, and each store package of
 * that family is tried in turn. If no store activity accepts it, the promotion's https link is
 * sent to a browser that is not itself a store. The result is true only when some activity was
 * started.
 */
package com.example.zuizhongban.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PromotionLinkLauncher {
    private PromotionLinkLauncher() {
    }

    public static boolean open(Activity activity, SplashPromotion promotion) {
        return open(activity, promotion, Build.BRAND, Build.MANUFACTURER);
    }

    /**
     * This package-private overload takes brand and manufacturer as parameters, so the family
     * choice does not depend on the real device values.
     */
    static boolean open(Activity activity, SplashPromotion promotion,
                        String brand, String manufacturer) {
        String family = PromotionMarketPolicy.family(brand, manufacturer);
        String url = PromotionMarketPolicy.nativeDetails(family, promotion);
        // A null URL means the family has no valid configured link, so the store loop is skipped.
        if (url != null) {
            for (String pkg : PromotionMarketPolicy.packages(family)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setPackage(pkg);
                try {
                    // For one family the store is launched for a result with a fixed request code;
                    // the result is not read here.
                    if (family.equals("oppo")) {
                        activity.startActivityForResult(intent, 17238);
                    } else {
                        activity.startActivity(intent);
                    }
                    // The first package that accepts the intent wins. A missing or protected
                    // package falls through to the next one.
                    return true;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
        }
        // Falls back to the promotion's web link, which can still return false.
        return openBrowser(activity, promotion.linkUrl);
    }

    /**
     * Browsers are found by resolving a generic https probe, not the target URL, so apps that only
     * claim the target's host are not picked. The default handler comes first and then the rest in
     * query order, and the set drops duplicates.
     */
    static boolean openBrowser(Activity activity, String url) {
        if (!SplashPromotion.isHttps(url)) {
            return false;
        }
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager manager = activity.getPackageManager();
        Set<String> handlers = new LinkedHashSet<>();
        ResolveInfo defaultHandler = manager.resolveActivity(
                probe, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultHandler != null && defaultHandler.activityInfo != null) {
            handlers.add(defaultHandler.activityInfo.packageName);
        }
        for (ResolveInfo info : manager.queryIntentActivities(
                probe, PackageManager.MATCH_DEFAULT_ONLY)) {
            handlers.add(info.activityInfo.packageName);
        }
        for (String pkg : handlers) {
            // Skips the platform resolver, which appears as the android package when no default is
            // set, and skips any store, so the link opens in a browser.
            if ("android".equals(pkg) || isStore(pkg)) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(pkg);
            if (launch(activity, intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches one fixed store package, or any package the market policy lists for a family.
     */
    private static boolean isStore(String pkg) {
        if ("com.tencent.android.qqdownloader".equals(pkg)) {
            return true;
        }
        for (String family : PromotionMarketPolicy.FAMILIES) {
            for (String marketPackage : PromotionMarketPolicy.packages(family)) {
                if (marketPackage.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
