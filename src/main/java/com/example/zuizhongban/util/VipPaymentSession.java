/*
 * Captures the logged-in account at purchase time and, once an order exists, polls the server
 * until that same account's payment and entitlement are confirmed. capture reads the global user
 * and token, bindOrder stores the order number and checks floating-plan terms, and refresh starts
 * a chain of status requests spaced three seconds apart on the main looper. Every step rechecks
 * isCurrent, so a logout or account switch ends the chain with a pending message rather than
 * handing the result to another user. The refreshing flag stops a second chain from starting while
 * one runs.
 */
package com.example.zuizhongban.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

public final class VipPaymentSession {
    /**
     * Account snapshot taken at capture; confirmMembership merges status into this object, not
     * into whichever user is current later.
     */
    private final UserDetaiBean payer;
    public final int userId;
    public final String authon, userSource;
    /**
     * Null for ordinary VIP purchases; a non-null plan id marks a floating purchase and selects
     * the floating status endpoint and the plan/price checks.
     */
    private final String floatingPlan;
    private final int floatingPriceFen;
    /**
     * Set by bindOrder; refresh does nothing while it is still null.
     */
    private String orderNo;
    /**
     * True from refresh until a confirmed, closed or pending callback; a refresh call made in
     * between is ignored.
     */
    private boolean refreshing;
    /**
     * Retry delays are posted to the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VipPaymentSession(UserDetaiBean payer, String userSource, String floatingPlan, int floatingPriceFen) {
        this.payer = payer;
        this.userId = payer.id;
        this.authon = payer.authon;
        this.userSource = userSource;
        this.floatingPlan = floatingPlan;
        this.floatingPriceFen = floatingPriceFen;
    }

    /**
     * Ordinary VIP purchase: no floating plan and a price of zero.
     */
    public static VipPaymentSession capture() {
        return capture(null, 0);
    }

    public static VipPaymentSession captureFloating(String planId, int priceFen) {
        // && binds tighter than ||, so this rejects any id other than the two floating plans, or
        // any price of zero or below; e.g. "floating_month" at 0 fen throws.
        if (!"floating_month".equals(planId) && !"floating_year".equals(planId) || priceFen <= 0) {
            throw new IllegalStateException("请先加载有效的悬浮窗套餐");
        }
        return capture(planId, priceFen);
    }

    private static VipPaymentSession capture(String floatingPlan, int floatingPriceFen) {
        UserDetaiBean user = MyApplication.mUserData;
        // Fails fast when no user is stored or MyApplication no longer accepts this token and id
        // pair.
        if (user == null || !MyApplication.isSessionCurrent(user.authon, user.id)) {
            throw new IllegalStateException("登录已过期，请重新登录后购买会员");
        }
        try {
            // The user source is read from the "src" claim of the token payload
            String payload = new String(Base64.decode(user.authon.split("\\.")[1], Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
            // The numeric claim becomes its decimal string, e.g. 1 gives "1", which later selects
            // one of the ordinary status endpoints.
            int src = new Gson().fromJson(payload, JsonObject.class).get("src").getAsInt();
            return new VipPaymentSession(user, String.valueOf(src), floatingPlan, floatingPriceFen);
        } catch (Exception e) {
            throw new IllegalStateException("登录信息异常，请重新登录后购买会员");
        }
    }

    public boolean isCurrent() {
        UserDetaiBean user = MyApplication.mUserData;
        // Checks the token as well as the id, so logging in again as the same user with a new
        // token still counts as a change.
        return user != null && user.id == userId && authon.equals(user.authon)
                && MyApplication.isSessionCurrent(authon, userId);
    }

    public void bindOrder(String createOrderResponse) {
        if (!isCurrent()) throw new IllegalStateException("账号已改变，请重新发起支付");
        orderNo = PaymentOrderResponse.orderNo(createOrderResponse);
        if (isFloating()) {
            JsonObject root = new Gson().fromJson(createOrderResponse, JsonObject.class);
            // For floating plans the server's plan, price and entitlement must match the user's
            // choice, e.g. a plan loaded at 1800 fen but created at 2000 fen throws; an absent
            // field makes get return null and also throws.
            if (!floatingPlan.equals(root.get("plan_id").getAsString())
                    || floatingPriceFen != root.get("price_fen").getAsInt()
                    || !"floating".equals(root.get("entitlement").getAsString())) {
                throw new IllegalStateException("套餐价格已更新，请重新选择后购买");
            }
        }
    }

    public void refresh(Callback callback) {
        // No-op before bindOrder or while a chain is already running.
        if (orderNo == null || refreshing) return;
        refreshing = true;
        refreshAttempt(callback, 0);
    }

    private void refreshAttempt(Callback callback, int attempt) {
        if (!isCurrent()) {
            finishPending(callback, "账号已改变，请登录购买时的账号查询会员");
            return;
        }
        // Floating orders use their own status endpoint; for ordinary orders userSource "1"
        // selects a full address and any other source the relative path.
        String orderUrl = isFloating()
                ? "https://api.app.example/changevoice/api/membership/floating/orders/status"
                : "1".equals(userSource) ? "http://203.0.113.10:9081/getPaySuccess" : "getPaySuccess";
        EasyHttp.post(orderUrl)
                .headers("Authorization", "Bearer " + authon)
                .params("userId", String.valueOf(userId))
                .params("user_source", userSource)
                .params("authon", authon)
                .params("out_trade_no", orderNo)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // Network and API errors use up an attempt and are retried like an unpaid
                        // order.
                        retryOrPending(callback, attempt);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Rechecked because the account may have changed while the request was
                            // in flight.
                            if (!isCurrent()) {
                                finishPending(callback, "账号已改变，请登录购买时的账号查询会员");
                                return;
                            }
                            // Only floating orders can end as closed; this clears refreshing and
                            // reports through closed, which falls back to pending by default.
                            if (isFloating() && PaymentOrderResponse.isClosed(response, orderNo, userId)) {
                                refreshing = false;
                                callback.closed("订单已关闭，未开通权益，可重新选择套餐");
                                return;
                            }
                            // Unpaid or not-yet-fulfilled orders keep polling.
                            if (!PaymentOrderResponse.isFulfilled(response, orderNo, userId)) {
                                retryOrPending(callback, attempt);
                                return;
                            }
                            if (isFloating()) {
                                JsonObject root = new Gson().fromJson(response, JsonObject.class);
                                // Same term check as bindOrder, now on the paid order; a mismatch
                                // stops polling instead of granting the entitlement.
                                if (!floatingPlan.equals(root.get("plan_id").getAsString())
                                        || floatingPriceFen != root.get("price_fen").getAsInt()
                                        || !"floating".equals(root.get("entitlement").getAsString())) {
                                    finishPending(callback, "订单套餐与本次购买不一致，请联系管理员核对");
                                    return;
                                }
                            }
                            if (isFloating()) {
                                // For floating orders the order status response is merged
                                // directly; ordinary purchases fetch membership status separately
                                // first.
                                confirmMembership(response, callback, attempt);
                            } else {
                                refreshOrdinaryEntitlements(callback, attempt);
                            }
                        } catch (Exception e) {
                            // Any parse failure ends the chain as pending, telling the user not to
                            // pay again.
                            finishPending(callback, "订单状态暂未确认，请稍后刷新会员，勿重复付款");
                        }
                    }
                });
    }

    private void refreshOrdinaryEntitlements(Callback callback, int attempt) {
        String membershipUrl = "https://api.app.example/changevoice/api/membership/status";
        EasyHttp.get(membershipUrl)
                .headers("Authorization", "Bearer " + authon)
                .params("userId", String.valueOf(userId))
                .params("user_source", userSource)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        retryOrPending(callback, attempt);
                    }

                    @Override
                    public void onSuccess(String response) {
                        confirmMembership(response, callback, attempt);
                    }
                });
    }

    private void confirmMembership(String statusResponse, Callback callback, int attempt) {
        try {
            if (!isCurrent()) {
                finishPending(callback, "账号已改变，请登录购买时的账号查询会员");
                return;
            }
            UserDetaiBean refreshed = MembershipStatusResponse.merge(statusResponse, payer, true);
            // An order can be fulfilled before the entitlement shows as active; an inactive result
            // retries like an unpaid order.
            boolean active = isFloating() ? refreshed.isFloatingActive() : refreshed.isVipActive();
            if (active) {
                refreshing = false;
                callback.confirmed(refreshed);
            } else {
                retryOrPending(callback, attempt);
            }
        } catch (Exception e) {
            // Reached only after the order was found paid, hence the message that entitlements are
            // still syncing.
            finishPending(callback, "付款结果已确认，权益同步中，请稍后刷新，勿重复付款");
        }
    }

    private void retryOrPending(Callback callback, int attempt) {
        // attempt runs from 0 to 5: attempts 0 to 4 each schedule the next after 3000 ms, so at
        // most six rounds with about 15 s of delay before attempt 5 reports pending.
        if (attempt < 5) {
            handler.postDelayed(() -> refreshAttempt(callback, attempt + 1), 3000);
        } else {
            finishPending(callback, "付款结果确认中，请稍后刷新会员，勿重复付款");
        }
    }

    /**
     * Clears refreshing so that a later refresh call can start a new chain.
     */
    private void finishPending(Callback callback, String message) {
        refreshing = false;
        callback.pending(message);
    }
    public boolean isFloating() { return floatingPlan != null; }

    public interface Callback {
        void confirmed(UserDetaiBean user);
        void pending(String message);
        /**
         * Callers that don't override this receive closed orders as pending.
         */
        default void closed(String message) { pending(message); }
    }
}
