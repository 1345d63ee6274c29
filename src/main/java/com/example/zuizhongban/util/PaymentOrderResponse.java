/*
 * Validates payment-service JSON replies for order creation and order polling. orderNo is the
 * shared gate: it rejects an error key, a nonzero code or a blank out_trade_no. alipayInfo and
 * validateWechat call orderNo before checking their own fields. isFulfilled and isClosed return
 * true only when the reply's out_trade_no and id match the expected order and user.
 */
package com.example.zuizhongban.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class PaymentOrderResponse {
    private PaymentOrderResponse() {
    }

    public static String orderNo(String raw) {
        JsonObject json = parse(raw);
        if (json.has("error") || (json.has("code") && json.get("code").getAsInt() != 0)) {
            throw new IllegalStateException("账号或订单信息异常，请重新登录后支付");
        }
        String orderNo = text(json, "out_trade_no");
        if (orderNo.isEmpty()) {
            throw new IllegalStateException("支付订单生成失败，请稍后重试");
        }
        return orderNo;
    }

    public static String alipayInfo(String raw) {
        // This call is made only for its checks and exceptions; the raw text is parsed again
        // below.
        orderNo(raw);
        String data = text(parse(raw), "data");
        if (data.isEmpty()) {
            throw new IllegalStateException("支付宝订单生成失败，请稍后重试");
        }
        return data;
    }

    public static void validateWechat(String raw) {
        orderNo(raw);
        JsonObject json = parse(raw);
        // Every WeChat payment field must be non-blank after trimming, and the first blank one
        // aborts.
        String[] fields = {"appid", "partnerId", "prepayId", "packageVal", "nonceStr", "timestamp", "sign"};
        for (String field : fields) {
            if (text(json, field).isEmpty()) {
                throw new IllegalStateException("微信订单生成失败，请稍后重试");
            }
        }
    }

    public static boolean isFulfilled(String raw, String orderNo, int userId) {
        JsonObject json = parse(raw);
        // A missing id makes the has check fail before getAsInt runs, so the method returns false.
        return "fulfilled".equals(text(json, "fulfillment_status"))
                && orderNo.equals(text(json, "out_trade_no"))
                && json.has("id") && json.get("id").getAsInt() == userId;
    }

    public static boolean isClosed(String raw, String orderNo, int userId) {
        JsonObject json = parse(raw);
        // A closed state counts only when the order is not also fulfilled. A reply that is both
        // closed and fulfilled is reported by isFulfilled and not by this method.
        return "closed".equals(text(json, "order_state"))
                && !"fulfilled".equals(text(json, "fulfillment_status"))
                && orderNo.equals(text(json, "out_trade_no"))
                && json.has("id") && json.get("id").getAsInt() == userId;
    }

    private static JsonObject parse(String raw) {
        try {
            // Gson returns null for empty input. That case and any parse exception both fall
            // through to the exception below.
            JsonObject json = new Gson().fromJson(raw, JsonObject.class);
            if (json != null) return json;
        } catch (RuntimeException ignored) {
        }
        throw new IllegalStateException("支付服务暂不可用，请稍后重试");
    }

    private static String text(JsonObject json, String field) {
        // Missing or JSON-null fields become an empty string, and present values are trimmed, so
        // whitespace-only text counts as empty.
        return json.has(field) && !json.get(field).isJsonNull()
                ? json.get(field).getAsString().trim()
                : "";
    }
}
