/*
 * Maps a device to a store family and decides which promotion store links are acceptable. The
 * brand is tried first, and the manufacturer only when the brand is not recognized; each is
 * trimmed, lowercased and reduced through an alias table. A configured link is accepted either as
 * any https URL for a known family, or as a native details URI whose scheme suits the family and
 * whose only query parameter is id, equal to the target package. nativeDetails then rewrites
 * accepted https links into the family's own URI and returns native links unchanged.
 */
package com.example.zuizhongban.promotion;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;

public final class PromotionMarketPolicy {
    /**
     * This order is the order in which promotion JSON is scanned for store links.
     */
    static final String[] FAMILIES = {"huawei", "honor", "xiaomi", "oppo", "vivo", "samsung"};

    private PromotionMarketPolicy() {
    }

    public static String family(String brand, String manufacturer) {
        String fromBrand = familyName(brand);
        // A blank or unknown brand falls back to the manufacturer. If both are unknown, the result
        // matches no family, so it has no packages and no native details.
        return fromBrand.isEmpty() ? familyName(manufacturer) : fromBrand;
    }

    private static String familyName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "xiaomi":
            case "redmi":
            case "poco":
                return "xiaomi";
            case "huawei":
                return "huawei";
            case "honor":
                return "honor";
            case "oppo":
            case "oneplus":
            case "realme":
                return "oppo";
            case "vivo":
            case "iqoo":
                return "vivo";
            case "samsung":
                return "samsung";
            default:
                return "";
        }
    }

    /**
     * A new array is returned on each call, so callers cannot alter a shared table. Unknown
     * families get an empty array.
     */
    public static String[] packages(String family) {
        switch (family) {
            case "huawei":
                return new String[]{"com.huawei.appmarket"};
            case "honor":
                return new String[]{"com.hihonor.appmarket"};
            case "xiaomi":
                return new String[]{"com.xiaomi.market"};
            case "oppo":
                return new String[]{"com.heytap.market", "com.oppo.market"};
            case "vivo":
                return new String[]{"com.bbk.appstore"};
            case "samsung":
                return new String[]{"com.sec.android.app.samsungapps"};
            default:
                return new String[0];
        }
    }

    public static boolean isConfiguredLink(String family, String url, String packageName) {
        // An empty package, a null link or an over-length link is rejected first. packageName
        // itself must not be null.
        if (packageName.isEmpty() || url == null || url.length() > 2048) {
            return false;
        }
        // Any well-formed https link is accepted for a listed family without checking its host or
        // path, including families that have no native scheme in isNativeDetails.
        if (SplashPromotion.isHttps(url)) {
            return Arrays.asList(FAMILIES).contains(family);
        }
        URI uri;
        try {
            // URI.create wraps a syntax error in IllegalArgumentException, which is treated as
            // rejection.
            uri = URI.create(url);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return isNativeDetails(family, uri, packageName);
    }

    private static boolean isNativeDetails(String family, URI uri, String packageName) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        boolean schemeOk;
        switch (family) {
            case "huawei":
                schemeOk = scheme.equals("appmarket") || scheme.equals("market");
                break;
            case "honor":
                schemeOk = scheme.equals("honormarket") || scheme.equals("market");
                break;
            case "xiaomi":
                schemeOk = scheme.equals("mimarket") || scheme.equals("market");
                break;
            case "oppo":
                schemeOk = scheme.equals("market");
                break;
            case "vivo":
                schemeOk = scheme.equals("vivomarket") || scheme.equals("market");
                break;
            // Families without a case here accept no native link, only https ones.
            default:
                return false;
        }
        String path = uri.getPath();
        String query = uri.getRawQuery();
        return schemeOk
                && "details".equals(uri.getRawAuthority())
                && (path == null || path.isEmpty() || path.equals("/"))
                && uri.getFragment() == null
                && query != null
                && query.startsWith("id=")
                && !query.contains("&")
                && packageName.equals(query(uri, "id"));
    }

    public static String nativeDetails(String family, SplashPromotion promotion) {
        // The stored link is checked again against the current target package before use.
        String configured = promotion.marketUrls.get(family);
        if (configured == null
                || !isConfiguredLink(family, configured, promotion.targetPackage)) {
            return null;
        }
        // Native links have already passed validation, so they are returned as stored.
        if (!SplashPromotion.isHttps(configured)) {
            return configured;
        }
        switch (family) {
            case "huawei":
                return "appmarket://details?id=" + promotion.targetPackage;
            case "honor":
                return "honormarket://details?id=" + promotion.targetPackage;
            case "vivo":
                return "vivomarket://details?id=" + promotion.targetPackage;
            case "samsung":
                return "samsungapps://ProductDetail/" + promotion.targetPackage;
            default:
                return "market://details?id=" + promotion.targetPackage;
        }
    }

    /**
     * Returns the decoded value of the first parameter with this name, or an empty string when it
     * is absent or cannot be decoded. URLDecoder turns a plus sign into a space.
     */
    private static String query(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && name.equals(parts[0])) {
                try {
                    return URLDecoder.decode(parts[1], "UTF-8");
                } catch (Exception ignored) {
                    return "";
                }
            }
        }
        return "";
    }
}
