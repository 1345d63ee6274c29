/*
 * Membership endpoint constants, each built by appending a path to one shared base, so changing
 * the base moves all four.
 */
package com.example.zuizhongban.util;

public final class FloatingMembershipApi {
    public static final String BASE = "https://api.voiceapp.example/changevoice/api/membership/";
    public static final String STATUS = BASE + "status";
    public static final String PLANS = BASE + "floating/plans";
    public static final String ORDERS = BASE + "floating/orders";
    public static final String ORDER_STATUS = BASE + "floating/orders/status";

    private FloatingMembershipApi() {
    }
}
