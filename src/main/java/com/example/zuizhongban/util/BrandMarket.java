/*
 * Maps a device brand, or failing that its manufacturer, to the package names of that vendor's app
 * store, returning an empty array rather than null when neither is recognized.
 */
package com.example.zuizhongban.util;

import java.util.Locale;

final class BrandMarket {
    private BrandMarket() {
    }

    static String[] packagesFor(String brand, String manufacturer) {
        String[] packages = packagesForName(brand);
        return packages.length > 0 ? packages : packagesForName(manufacturer);
    }

    private static String[] packagesForName(String value) {
        // Locale.ROOT keeps lowercasing independent of the device language, and trimming lets
        // padded values match; null becomes an empty string and falls to the default.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "xiaomi":
            case "redmi":
            case "poco":
                return new String[]{"com.xiaomi.market"};
            case "huawei":
                return new String[]{"com.huawei.appmarket"};
            case "honor":
                return new String[]{"com.hihonor.appmarket"};
            case "vivo":
            case "iqoo":
                return new String[]{"com.bbk.appstore"};
            case "oppo":
                return new String[]{"com.heytap.market", "com.oppo.market"};
            default:
                return new String[0];
        }
    }
}
