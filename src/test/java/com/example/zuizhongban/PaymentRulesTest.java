/*
 * Checks the parsing and validation rules of the purchase flow, observing each refusal through the
 * message of the IllegalStateException it carries. PaymentOrderResponse turns an order answer into
 * an order number, Alipay data or a checked WeChat payload, and decides whether a status belongs
 * to a given order and user. MembershipStatusResponse.merge copies membership fields onto a copy
 * of a user, depending on the answer's version. VipPaymentSession captures the current login and
 * binds an order to it. The last test uses the live server and two sign-ins to show that a session
 * stops once another account is current.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.MembershipStatusResponse;
import com.example.zuizhongban.util.PaymentOrderResponse;
import com.example.zuizhongban.util.VipPaymentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The rules the purchase rests on: order answers, membership merges, and the payment session. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    /**
     * Shared prefix of an order answer, left unclosed so each case appends its own fields and the
     * closing brace. The padded order number shows that it is trimmed, so " ZZB1 " becomes ZZB1.
     */
    private static final String ORDER = "{\"code\":0,\"out_trade_no\":\" ZZB1 \"";

    @Test
    public void orderAnswersAreRefusedUnlessCompleteForTheirKind() {
        assertEquals("ZZB1", PaymentOrderResponse.orderNo(ORDER + "}"));
        // An error field refuses an otherwise good answer, and so does a nonzero code; both get
        // the account message. A blank order number, an empty body and non-JSON text each get
        // their own message.
        assertEquals("账号或订单信息异常，请重新登录后支付", refusal(() -> PaymentOrderResponse.orderNo(ORDER + ",\"error\":\"x\"}")));
        assertEquals("账号或订单信息异常，请重新登录后支付", refusal(() -> PaymentOrderResponse.orderNo("{\"code\":1,\"out_trade_no\":\"A\"}")));
        assertEquals("支付订单生成失败，请稍后重试", refusal(() -> PaymentOrderResponse.orderNo("{\"out_trade_no\":\" \"}")));
        assertEquals("支付服务暂不可用，请稍后重试", refusal(() -> PaymentOrderResponse.orderNo("")));
        assertEquals("支付服务暂不可用，请稍后重试", refusal(() -> PaymentOrderResponse.orderNo("<html>")));
        assertEquals("pay=1", PaymentOrderResponse.alipayInfo(ORDER + ",\"data\":\"pay=1\"}"));
        assertEquals("支付宝订单生成失败，请稍后重试", refusal(() -> PaymentOrderResponse.alipayInfo(ORDER + ",\"data\":null}")));
        // Every WeChat field except sign is shared, so the two calls differ only in sign, and a
        // blank sign is refused.
        String wechat = ORDER + ",\"appid\":\"a\",\"partnerId\":\"p\",\"prepayId\":\"r\",\"packageVal\":\"k\",\"nonceStr\":\"n\",\"timestamp\":\"1\"";
        PaymentOrderResponse.validateWechat(wechat + ",\"sign\":\"s\"}");
        assertEquals("微信订单生成失败，请稍后重试", refusal(() -> PaymentOrderResponse.validateWechat(wechat + ",\"sign\":\" \"}")));
    }

    @Test
    public void orderStatusCountsOnlyForItsOrderAndUser() {
        // The same status answer is checked against a matching and a different order number, and
        // against a matching and a different user id. A fulfilled order never counts as closed,
        // while a pending one whose state is closed does.
        String fulfilled = "{\"id\":7,\"out_trade_no\":\"ZZB1\",\"order_state\":\"closed\",\"fulfillment_status\":\"fulfilled\"}";
        assertTrue(PaymentOrderResponse.isFulfilled(fulfilled, "ZZB1", 7));
        assertFalse(PaymentOrderResponse.isFulfilled(fulfilled, "ZZB2", 7));
        assertFalse(PaymentOrderResponse.isFulfilled(fulfilled, "ZZB1", 8));
        assertFalse(PaymentOrderResponse.isClosed(fulfilled, "ZZB1", 7));
        String closed = "{\"id\":7,\"out_trade_no\":\"ZZB1\",\"order_state\":\"closed\",\"fulfillment_status\":\"pending\"}";
        assertTrue(PaymentOrderResponse.isClosed(closed, "ZZB1", 7));
        assertFalse(PaymentOrderResponse.isClosed(closed, "ZZB1", 8));
    }

    @Test
    public void mergeCopiesMembershipFieldsByVersionAndDropsAdmin() {
        UserDetaiBean base = new UserDetaiBean();
        base.id = 7;
        base.nick = "n";
        base.isAdmin = true;
        base.floating_date = "2099-01-01 00:00:00";
        // A version 1 answer whose id matches base. The membership fields are copied, nick and
        // floating_date stay as they were, and isAdmin is cleared. base keeps vip 0, so merge
        // works on a copy.
        UserDetaiBean v1 = MembershipStatusResponse.merge("{\"id\":7,\"vip\":1,\"vip_date\":\"2099-02-02 00:00:00\"}", base, true);
        assertEquals(1, v1.vip);
        assertEquals("2099-02-02 00:00:00", v1.vip_date);
        assertEquals("2099-01-01 00:00:00", v1.floating_date); // before version 2, floating is not read
        assertEquals("n", v1.nick);
        assertFalse(v1.isAdmin);
        assertEquals(0, base.vip);

        // A version 2 answer with no id, passed with false as the third argument. Its null dates
        // become empty strings, and floating_date is read this time.
        UserDetaiBean v2 = MembershipStatusResponse.merge("{\"code\":0,\"vip\":0,\"vip_date\":null,\"membership_version\":2,"
                + "\"vip_permanent\":0,\"floating_policy_enforced\":1,\"floating_date\":null}", base, false);
        assertEquals("", v2.vip_date);
        assertEquals("", v2.floating_date);
        assertEquals(2, v2.membership_version);
    }

    @Test
    public void mergeRefusesUnusableAnswers() {
        UserDetaiBean base = new UserDetaiBean();
        base.id = 7;
        // Each answer breaks one thing: a null vip, a nonzero code, another user's id with the id
        // check on, a vip of 2, and a vip_permanent of 3 under version 2.
        assertEquals("会员状态暂不可用", refusal(() -> MembershipStatusResponse.merge("{\"id\":7,\"vip\":null}", base, true)));
        assertEquals("会员状态暂不可用", refusal(() -> MembershipStatusResponse.merge("{\"code\":1,\"vip\":1}", base, false)));
        assertEquals("会员状态与当前账号不一致", refusal(() -> MembershipStatusResponse.merge("{\"id\":8,\"vip\":1}", base, true)));
        assertEquals("会员状态无效", refusal(() -> MembershipStatusResponse.merge("{\"vip\":2}", base, false)));
        assertEquals("悬浮窗权益状态无效", refusal(() -> MembershipStatusResponse.merge("{\"vip\":0,\"membership_version\":2,"
                + "\"vip_permanent\":3,\"floating_policy_enforced\":1}", base, false)));
    }

    @Test
    public void sessionNeedsACurrentLoginWithASourceAndAKnownFloatingPlan() throws Exception {
        // With no stored login, capture refuses at once.
        MyApplication.mUserData = null;
        assertEquals("登录已过期，请重新登录后购买会员", refusal(VipPaymentSession::capture));
        UserDetaiBean user = SignedInUser.create();
        String validToken = user.authon;
        // A token issued with a time one minute before now, which the test expects capture to
        // treat as expired.
        user.authon = TestServer.get().issueToken(user.id, System.currentTimeMillis() / 1000 - 60);
        assertEquals("登录已过期，请重新登录后购买会员", refusal(VipPaymentSession::capture));
        // Keeps the valid token's first and last dot-separated parts and replaces only the middle
        // one with a URL-safe Base64 payload holding id and exp but no source field. Capture
        // refuses this with the login-information message.
        String[] parts = validToken.split("\\.");
        String noSource = Base64.encodeToString(("{\"id\":" + user.id + ",\"exp\":4102444800}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        user.authon = parts[0] + "." + noSource + "." + parts[2];
        assertEquals("登录信息异常，请重新登录后购买会员", refusal(VipPaymentSession::capture));
        user.authon = validToken;
        // A floating plan needs a known plan id and a positive price, so both the week plan id and
        // a zero price are refused.
        assertEquals("请先加载有效的悬浮窗套餐", refusal(() -> VipPaymentSession.captureFloating("floating_week", 900)));
        assertEquals("请先加载有效的悬浮窗套餐", refusal(() -> VipPaymentSession.captureFloating("floating_month", 0)));
        VipPaymentSession floating = VipPaymentSession.captureFloating("floating_month", 900);
        // The order quotes 800 fen where the session captured 900, so binding reports that the
        // price has changed.
        assertEquals("套餐价格已更新，请重新选择后购买", refusal(() -> floating.bindOrder(
                "{\"code\":0,\"out_trade_no\":\"Z\",\"plan_id\":\"floating_month\",\"price_fen\":800,\"entitlement\":\"floating\"}")));
    }

    @Test
    public void aRefreshForAnAccountNoLongerSignedInStopsAtOnce() throws Exception {
        UserDetaiBean user = SignedInUser.create();
        // The session is captured for the first user and bound to a real Alipay order from the
        // server. The second create then replaces the stored login, so refresh reports the account
        // change through pending and never calls confirmed.
        VipPaymentSession session = VipPaymentSession.capture();
        session.bindOrder(get("getAliPay?money=18.0&vip_date=1月", user));
        SignedInUser.create();
        List<String> results = new ArrayList<>();
        session.refresh(new VipPaymentSession.Callback() {
            @Override public void confirmed(UserDetaiBean u) {
                results.add("confirmed");
            }

            @Override public void pending(String message) {
                results.add(message);
            }
        });
        assertEquals("[账号已改变，请登录购买时的账号查询会员]", results.toString());
    }

    /**
     * Runs the action and returns the message of any IllegalStateException it throws, or null if
     * it completes, so the assertions can compare messages directly. Other exceptions propagate.
     */
    private static String refusal(Runnable action) {
        try {
            action.run();
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
        return null;
    }

    private static String get(String path, UserDetaiBean user) throws Exception {
        // Calls the server as the given user with a bearer token. path must already contain a
        // query string, because userId is appended after an ampersand.
        Request request = new Request.Builder().url(TestServer.get().baseUrl() + path + "&userId=" + user.id)
                .header("Authorization", "Bearer " + user.authon).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
