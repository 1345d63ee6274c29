/*
 * Robolectric tests for BecomeMemberActivity that drive its views and a TestServer. Each test
 * starts from SignedInUser.create() and a page that already shows the 38-yuan yearly price. The
 * tests cover plan and price display, order flows that end unpaid and are granted later by the
 * server, and the VIP agreement dialog. Helpers read TextViews and force RecyclerView layout so
 * their cards can be found by position.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BecomeMemberActivityTest {
    private ActivityController<BecomeMemberActivity> controller;
    private BecomeMemberActivity page;

    @Before
    public void signInAndOpen() throws Exception {
        // Runs before the activity is built, so the page reads the signed-in user from its first
        // frame.
        SignedInUser.create();
        controller = Robolectric.buildActivity(BecomeMemberActivity.class).setup();
        page = controller.get();
        // Setup returns only once the button text shows a loaded price.
        TestServer.waitUntil(() -> text(R.id.tv_login).equals("立即开通 38 元"));
    }

    @Test
    public void plansFollowThePeriodAndTheSelection() {
        assertEquals("普通用户", text(R.id.tv_current_plan));
        // Built by prices(): each card gives title, then price, then "|".
        assertEquals("变声 VIP¥38 /年|悬浮窗专项¥19 /年|", prices(R.id.rv_member_data));
        assertEquals("永久 VIP¥88 /永久|", prices(R.id.rv_member_lifetime));

        page.findViewById(R.id.member_period_monthly).performClick();
        assertEquals("变声 VIP¥18 /月|悬浮窗专项¥9 /月|", prices(R.id.rv_member_data));
        assertEquals("立即开通 18 元", text(R.id.tv_login));

        // Card 1 is the floating-window plan, shown at 9 in the monthly period.
        card(R.id.rv_member_data, 1).performClick();
        TestServer.waitUntil(() -> text(R.id.tv_login).equals("立即开通 9 元"));
        assertEquals("浮窗月卡 · 1个月", text(R.id.tv_selected_plan));
        assertTrue(card(R.id.rv_member_data, 1).findViewById(R.id.iv_item_member_data).isSelected());

        // The lifetime plan overrides the period choice: 88 with a note that no separate floating
        // purchase is needed.
        card(R.id.rv_member_lifetime, 0).performClick();
        assertEquals("立即开通 88 元", text(R.id.tv_login));
        assertEquals("永久会员 · 含悬浮窗，无需另购", text(R.id.tv_selected_plan));
    }

    @Test
    public void alipayOrderEndsUnpaidAndAServerGrantShowsOnReturn() {
        // Taken before the click, so the next assert proves a new order was created.
        String before = TestServer.get().lastOrderNo();
        page.findViewById(R.id.tv_login).performClick();
        TestServer.waitUntil(() -> "付款结果未确认，请稍后查询会员".equals(ShadowToast.getTextOfLatestToast()));
        String order = TestServer.get().lastOrderNo();
        assertNotEquals(before, order);
        assertEquals("立即开通 38 元", text(R.id.tv_login));
        assertFalse(MyApplication.mUserData.isVipActive());

        // Paid elsewhere: coming back to the page refreshes the membership from the server.
        TestServer.get().markOrderPaid(order);
        // pause().resume() triggers the membership refresh the comment above describes.
        controller.pause().resume();
        TestServer.waitUntil(() -> text(R.id.tv_current_plan).equals("VIP 会员已开通"));
        // The stored copy under "user" must agree with the in-memory user.
        String stored = (String) SharePreferenceUtils.get(page, "user", "");
        assertTrue(new Gson().fromJson(stored, UserDetaiBean.class).isVipActive());
    }

    @Test
    public void wechatFloatingOrderPollingGivesUpThenRefreshGrantsIt() {
        page.findViewById(R.id.rb2).performClick();
        card(R.id.rv_member_data, 1).performClick();
        // 19 is the yearly floating price from the first test, so the period is still yearly here.
        TestServer.waitUntil(() -> text(R.id.tv_login).equals("立即开通 19 元"));
        page.findViewById(R.id.tv_login).performClick();
        // WeChat answers unpaid; the floating order is still asked about until the polling gives up.
        TestServer.waitUntil(() -> {
            // Each poll advances the main looper by one second, which lets delayed polling on the
            // page run until it gives up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(R.id.tv_login).equals("刷新权益状态");
        });
        assertFalse(MyApplication.mUserData.isFloatingActive());

        TestServer.get().markOrderPaid(TestServer.get().lastOrderNo());
        page.findViewById(R.id.tv_login).performClick();
        // A successful refresh closes the page.
        TestServer.waitUntil(page::isFinishing);
        assertTrue(MyApplication.mUserData.isFloatingActive());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("悬浮窗已开通，有效至 "));
        String stored = (String) SharePreferenceUtils.get(page, "user", "");
        assertTrue(new Gson().fromJson(stored, UserDetaiBean.class).isFloatingActive());
    }

    @Test
    public void vipAgreementOpens() {
        page.findViewById(R.id.tv_xy).performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        WebView web = agreement.findViewById(R.id.webview_vip);
        // Only the end of the loaded URL is checked, so the test does not depend on the host.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/ChangeVoiceVIP.html"));
        agreement.findViewById(R.id.tv_confirm).performClick();
        assertFalse(agreement.isShowing());
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private View card(int list, int position) {
        RecyclerView rv = page.findViewById(list);
        // Exact 1080 width and unspecified height let the RecyclerView lay out every item, so
        // getChildAt(position) matches the adapter position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        return rv.getChildAt(position);
    }

    /** Title and price of each card, "title" + "price" + "|". */
    private String prices(int list) {
        StringBuilder out = new StringBuilder();
        // Counts from the adapter rather than from the children, so every item is read.
        int count = ((RecyclerView) page.findViewById(list)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View card = card(list, i);
            out.append(((TextView) card.findViewById(R.id.tv)).getText())
                    .append(((TextView) card.findViewById(R.id.tv_price)).getText()).append('|');
        }
        return out.toString();
    }
}
