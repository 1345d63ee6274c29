/*
 * Exercises VipLimitManager's daily play and send allowance against the stub server. Users are
 * "logged in" by filling MyApplication.mUserData with a user whose id and token come from the
 * server, then saving it locally. setUp clears the two singletons by reflection and logs out,
 * because both keep the application from the first test that created them. Day boundaries are
 * simulated by rewriting last_reset_date in vip_limit_prefs.
 */
package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.TestServer;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.stubserver.StubServer;
import com.example.zuizhongban.util.FreeTrialManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VipLimitManagerTest {
    private Application app;
    private VipLimitManager limits;

    @Before
    public void setUp() throws Exception {
        // Process-wide singletons keep the first test's application: start each test afresh.
        for (Class<?> c : new Class<?>[] {VipLimitManager.class, FreeTrialManager.class}) {
            // The two classes keep their instance in differently named static fields, so the name
            // is chosen per class. set(null, null) works because the fields are static.
            java.lang.reflect.Field f = c.getDeclaredField(c == VipLimitManager.class ? "instance" : "ledger");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Starts logged out; the second test's first assertions rely on this.
        MyApplication.mUserData = null;
        app = RuntimeEnvironment.getApplication();
        limits = VipLimitManager.Companion.getInstance(app);
    }

    /**
     * The token expires 3600 s after now, in epoch seconds. A non-VIP user is saved with the
     * bean's default vip fields. The local save lets code that reads stored user data see this
     * login.
     */
    private void logIn(boolean vip) {
        StubServer server = TestServer.get();
        UserDetaiBean user = new UserDetaiBean();
        user.id = server.userId("test");
        user.name = "test";
        user.authon = server.issueToken(user.id, System.currentTimeMillis() / 1000 + 3600);
        if (vip) {
            user.vip = 1;
            user.vip_date = "2099-01-01 00:00:00";
        }
        MyApplication.mUserData = user;
        MyApplication.saveUserDataToLocal(app);
    }

    @Test
    public void afterTheFreeTrialANonVipUserPlaysThreeTimesADay() {
        logIn(false);
        // 1 + 3 = the free trial plus three daily plays, all allowed. The fifth check below is
        // refused.
        for (int i = 0; i < 1 + 3; i++) {
            assertTrue(limits.canPlayAudio().getFirst());
            limits.recordPlayUsage();
        }
        assertEquals("非VIP用户每日只能播放3次音频，请升级VIP享受无限制体验", limits.canPlayAudio().getSecond());
        assertFalse(limits.canPlayAudio().getFirst());

        // The next day (the counters were last reset on an earlier date) plays are free again.
        SharedPreferences prefs = app.getSharedPreferences("vip_limit_prefs", Context.MODE_PRIVATE);
        // commit is synchronous, so the next canPlayAudio sees the older date and resets the
        // counters; 3 is then the untouched daily allowance.
        prefs.edit().putString("last_reset_date", "2000-01-01").commit();
        assertTrue(limits.canPlayAudio().getFirst());
        assertEquals(3, limits.getUsageInfo().getRemainingPlays());
    }

    @Test
    public void vipUsersAreNeitherLimitedNorCountedAndLoggedOutUsersAreAskedToLogIn() {
        assertEquals("请先登录后再使用语音播放功能", limits.canPlayAudio().getSecond());
        assertEquals("请先登录后再使用语音发送功能", limits.canSendAudio().getSecond());

        logIn(true);
        // Five rounds exceed the three daily plays a non-VIP user gets. None is refused, and none
        // is recorded.
        for (int i = 0; i < 5; i++) {
            assertTrue(limits.canPlayAudio().getFirst());
            limits.recordPlayUsage();
            assertTrue(limits.canSendAudio().getFirst());
            limits.recordSendUsage();
        }
        // Nothing was spent: the free trials are still there once VIP ends.
        MyApplication.mUserData.vip = 0;
        MyApplication.saveUserDataToLocal(app);
        assertTrue(FreeTrialManager.hasAvailable(app, com.example.zuizhongban.util.FreeTrialLedger.Feature.VOICE_PLAY));
        // After VIP ends, the allowance is the same as a fresh day in the first test, so none of
        // the five plays was counted.
        assertEquals(3, limits.getUsageInfo().getRemainingPlays());
        assertEquals(1, limits.getUsageInfo().getRemainingSends());
    }
}
