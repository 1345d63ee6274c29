/*
 * Checks the VIP promotion dialog that a new non-VIP user sees when the main tabs open. After
 * selecting the monthly card and WeChat, paying creates a new order on the server but reports
 * WeChat pay as unavailable. The button then returns to its idle label without granting VIP. Once
 * the dialog is closed, a second launch shows no dialog.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.zuizhongban.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipStartupDialogTest {
    @Test
    public void promoShowsOnceForANonVipUserAndPaysUnpaid() throws Exception {
        SignedInUser.create();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());

        promo.findViewById(R.id.card_monthly).performClick();
        View wechat = promo.findViewById(R.id.layout_wechat);
        wechat.performClick();
        assertEquals(View.VISIBLE, checkMark(wechat).getVisibility());
        assertEquals(View.GONE, checkMark(promo.findViewById(R.id.layout_alipay)).getVisibility());

        // The server's last order number before paying. A different one afterwards shows that an
        // order was created even though payment failed.
        String before = TestServer.get().lastOrderNo();
        LinearLayout pay = promo.findViewById(R.id.btn_pay);
        pay.performClick();
        TestServer.waitUntil(() -> "支付失败: 微信支付不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(before, TestServer.get().lastOrderNo());
        // Waits until the pay button is enabled before its label is read.
        TestServer.waitUntil(pay::isEnabled);
        assertEquals("立即开通VIP", ((TextView) pay.getChildAt(1)).getText().toString());
        assertFalse(MyApplication.mUserData.isVipActive());

        promo.findViewById(R.id.iv_close).performClick();
        assertFalse(promo.isShowing());
        ShadowDialog.reset();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static View checkMark(View paymentCard) {
        // Finds the check mark by position, as the third child of the card's first child, so it
        // depends on the card's layout.
        return ((ViewGroup) ((ViewGroup) paymentCard).getChildAt(0)).getChildAt(2);
    }
}
