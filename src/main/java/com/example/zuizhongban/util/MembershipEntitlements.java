/*
 * Decides membership entitlements from stored timestamps and flags. activeDate accepts only an
 * exact "yyyy-MM-dd HH:mm:ss" Shanghai-time string that lies after the given instant, and floating
 * and paidConversion build on it to choose which entitlement applies.
 */
package com.example.zuizhongban.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MembershipEntitlements {
    private MembershipEntitlements() {
    }

    public static boolean activeDate(String raw, long nowMillis) {
        if (raw == null) return false;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Non-lenient parsing rejects out-of-range fields. The format round trip below also
            // rejects text that parses but is not in the exact pattern, such as single-digit
            // fields or trailing characters.
            formatter.setLenient(false);
            Date date = formatter.parse(raw);
            return date != null && raw.equals(formatter.format(date)) && date.getTime() > nowMillis;
        } catch (Exception ignored) {
            // Null-free parse failures, including an empty string, count as not active.
            return false;
        }
    }

    public static boolean floating(int vip, String vipDate, int permanent, String floatingDate, long nowMillis) {
        // Permanent floating access needs vip and permanent both equal to 1 and an unexpired
        // vipDate; otherwise only floatingDate decides.
        boolean permanentFloating = vip == 1 && permanent == 1 && activeDate(vipDate, nowMillis);
        return permanentFloating || activeDate(floatingDate, nowMillis);
    }

    public static boolean paidConversion(boolean floatingRequested, boolean voiceVip, boolean floatingActive) {
        // A floating request depends only on the floating entitlement, and an ordinary request
        // only on voice VIP.
        return floatingRequested ? floatingActive : voiceVip;
    }
}
