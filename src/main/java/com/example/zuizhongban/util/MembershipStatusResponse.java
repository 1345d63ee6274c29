/*
 * Merges a membership-status JSON reply into a copy of the current user bean. A reply is rejected
 * with IllegalStateException if it lacks a vip value, carries a nonzero code, names another
 * account when verifyId is set, or holds a flag other than 0 or 1. Floating-window fields are read
 * only when membership_version is 2 or more; otherwise the copy keeps the base values for them.
 */
package com.example.zuizhongban.util;

import com.example.zuizhongban.bean.UserDetaiBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class MembershipStatusResponse {
    private MembershipStatusResponse() {}

    public static UserDetaiBean merge(String response, UserDetaiBean base, boolean verifyId) {
        Gson gson = new Gson();
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json == null || !json.has("vip") || json.get("vip").isJsonNull()
                || json.has("code") && json.get("code").getAsInt() != 0) {
            throw new IllegalStateException("会员状态暂不可用");
        }
        // When verifyId is set, a missing id is treated the same as a mismatched one.
        if (verifyId && (!json.has("id") || json.get("id").getAsInt() != base.id)) {
            throw new IllegalStateException("会员状态与当前账号不一致");
        }
        // Serializing base to JSON and back gives a separate object, so base stays unchanged even
        // if a later check throws.
        UserDetaiBean updated = gson.fromJson(gson.toJson(base), UserDetaiBean.class);
        updated.vip = json.get("vip").getAsInt();
        if (updated.vip != 0 && updated.vip != 1) {
            throw new IllegalStateException("会员状态无效");
        }
        // A missing or JSON-null vip_date becomes an empty string, which activeDate treats as
        // inactive.
        updated.vip_date = json.has("vip_date") && !json.get("vip_date").isJsonNull()
                ? json.get("vip_date").getAsString() : "";
        if (json.has("membership_version") && json.get("membership_version").getAsInt() >= 2) {
            updated.membership_version = json.get("membership_version").getAsInt();
            // From version 2 on, vip_permanent and floating_policy_enforced are required: a
            // missing key makes json.get return null, and the getAsInt call then throws.
            updated.vip_permanent = json.get("vip_permanent").getAsInt();
            updated.floating_policy_enforced = json.get("floating_policy_enforced").getAsInt();
            if ((updated.vip_permanent != 0 && updated.vip_permanent != 1)
                    || (updated.floating_policy_enforced != 0 && updated.floating_policy_enforced != 1)) {
                throw new IllegalStateException("悬浮窗权益状态无效");
            }
            updated.floating_date = json.has("floating_date") && !json.get("floating_date").isJsonNull()
                    ? json.get("floating_date").getAsString() : "";
        }
        // isAdmin is cleared on every merged result, whatever the base held.
        updated.isAdmin = false;
        return updated;
    }
}
