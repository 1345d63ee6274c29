/*
 * Immutable description of a splash-screen promotion, built from a bundled default, a disabled
 * placeholder, or validated JSON. fromJson requires a boolean enabled flag, https image and link
 * URLs, a title of at most 80 characters, and an optional dotted package name. It keeps only the
 * per-family store links the market policy accepts. Any invalid required field or parse error
 * rejects the whole document as null instead of using part of it.
 */
package com.example.zuizhongban.promotion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SplashPromotion {
    public final boolean enabled;
    public final String title;
    public final String imageUrl;
    public final String linkUrl;
    public final String targetPackage;
    public final Map<String, String> marketUrls;

    private SplashPromotion(boolean enabled, String title, String imageUrl, String linkUrl,
                            String targetPackage, Map<String, String> marketUrls) {
        this.enabled = enabled;
        this.title = title;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.targetPackage = targetPackage;
        // The caller's map is wrapped, not copied. Every factory here passes a new map that it
        // does not touch afterwards.
        this.marketUrls = Collections.unmodifiableMap(marketUrls);
    }

    /**
     * The market policy does not check these store links when they are built here; nativeDetails
     * still checks them again when they are used.
     */
    public static SplashPromotion bundled() {
        Map<String, String> markets = new LinkedHashMap<>();
        markets.put("vivo", "https://detail-browser.vivo.com.cn/v115/index.html?appId=YOUR_VIVO_APP_ID&resource=301&source=7");
        markets.put("honor", "honormarket://details?id=com.example.calculator");
        return new SplashPromotion(true, "计算器全能计算机", "",
                "https://sj.qq.com/appdetail/com.example.calculator",
                "com.example.calculator", markets);
    }

    public static SplashPromotion disabled() {
        return new SplashPromotion(false, "", "", "", "", new LinkedHashMap<>());
    }

    public static SplashPromotion fromJson(String json) {
        try {
            JsonObject document = JsonParser.parseString(json).getAsJsonObject();
            // A missing or non-boolean enabled makes the document invalid. A false value instead
            // yields a disabled promotion.
            if (!document.has("enabled")
                    || !document.get("enabled").isJsonPrimitive()
                    || !document.getAsJsonPrimitive("enabled").isBoolean()) {
                return null;
            }
            boolean enabled = document.get("enabled").getAsBoolean();
            if (!enabled) {
                // When disabled, no other field is read, so a disabled document with bad fields
                // still parses.
                return disabled();
            }

            String imageUrl = string(document, "imageUrl");
            String linkUrl = string(document, "linkUrl");
            String targetPackage = string(document, "targetPackage");
            String title = string(document, "title");
            // For example, an 81-character title or the package "app" with no dot rejects the
            // document. An empty package is allowed, but then no store link passes
            // isConfiguredLink.
            if (!isHttps(imageUrl) || !isHttps(linkUrl) || title.length() > 80
                    || (!targetPackage.isEmpty()
                    && !targetPackage.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))) {
                return null;
            }

            Map<String, String> markets = new LinkedHashMap<>();
            // Only known family keys are read. Unknown keys and invalid links are dropped without
            // rejecting the document.
            if (document.has("marketUrls") && document.get("marketUrls").isJsonObject()) {
                JsonObject values = document.getAsJsonObject("marketUrls");
                for (String family : PromotionMarketPolicy.FAMILIES) {
                    String url = string(values, family);
                    if (PromotionMarketPolicy.isConfiguredLink(family, url, targetPackage)) {
                        markets.put(family, url);
                    }
                }
            }
            // An empty title is replaced by a default label.
            return new SplashPromotion(true, title.isEmpty() ? "APP推荐" : title,
                    imageUrl, linkUrl, targetPackage, markets);
        } catch (RuntimeException ignored) {
            // Gson throws runtime exceptions for malformed JSON or a root that is not an object,
            // and these become null.
            return null;
        }
    }

    /**
     * Values that are not strings, including numbers and JSON null, read as empty; strings are
     * trimmed.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim() : "";
    }

    /**
     * Accepts only https with a host, no user info, and either no port or port 443. Syntax errors
     * and strings over 2048 characters give false.
     */
    static boolean isHttps(String value) {
        if (value == null || value.length() > 2048) {
            return false;
        }
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }
}
