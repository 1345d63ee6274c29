package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.util.SendAppPreferences;
import com.example.zuizhongban.util.SendGuidePreferences;
import com.example.zuizhongban.voice.VipLimitManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules under sending: the guide's modes, the remembered apps' order, the daily limits. */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
    }

    @Test
    public void theGuideShowsAlwaysNotTodayAgainFromTomorrowOrNever() {
        assertTrue(SendGuidePreferences.shouldShow(context));
        SendGuidePreferences.rememberChoice(context, SendGuidePreferences.TODAY);
        assertFalse(SendGuidePreferences.shouldShow(context));
        context.getSharedPreferences("voice_playback", Context.MODE_PRIVATE).edit()
                .putString("send_guide_day", "2000-01-01").commit(); // a day later
        assertTrue(SendGuidePreferences.shouldShow(context));
        SendGuidePreferences.rememberChoice(context, SendGuidePreferences.NEVER);
        assertFalse(SendGuidePreferences.shouldShow(context));
        SendGuidePreferences.rememberChoice(context, SendGuidePreferences.ALWAYS);
        assertTrue(SendGuidePreferences.shouldShow(context));
    }

    @Test
    public void rememberedAppsAreMostRecentFirstWithoutTheFixedChatApps() {
        SendAppPreferences.remember(context, "a.app");
        SendAppPreferences.remember(context, "b.app");
        SendAppPreferences.remember(context, "com.tencent.mm");
        SendAppPreferences.remember(context, "c.app");
        SendAppPreferences.remember(context, "a.app");
        assertEquals(List.of("a.app", "c.app", "b.app"), SendAppPreferences.getPackages(context));
        SendAppPreferences.remove(context, "c.app");
        assertEquals(List.of("a.app", "b.app"), SendAppPreferences.getPackages(context));
    }

    @Test
    public void aNonVipUserHasTheFreeTrialThenADailyAllowanceVipHasNoLimit() throws Exception {
        VipLimitManager limits = VipLimitManager.Companion.getInstance(context);
        assertEquals("请先登录后再使用语音发送功能", limits.canSendAudio().getSecond());
        SignedInUser.create();
        for (int i = 0; i < 2; i++) { // the free send, then today's
            assertTrue(limits.canSendAudio().getFirst());
            limits.recordSendUsage();
        }
        assertFalse(limits.canSendAudio().getFirst());
        for (int i = 0; i < 4; i++) { // the free play, then today's three
            assertTrue(limits.canPlayAudio().getFirst());
            limits.recordPlayUsage();
        }
        assertEquals("非VIP用户每日只能播放3次音频，请升级VIP享受无限制体验", limits.canPlayAudio().getSecond());

        SharedPreferences counters = context.getSharedPreferences("vip_limit_prefs", Context.MODE_PRIVATE);
        counters.edit().putString("last_reset_date", "2000-01-01").commit(); // the next day
        assertTrue(limits.canSendAudio().getFirst());
        limits.recordSendUsage();
        assertFalse(limits.canSendAudio().getFirst());

        MyApplication.mUserData.vip = 1;
        MyApplication.mUserData.vip_date = "2099-01-01 00:00:00";
        MyApplication.saveUserDataToLocal(context);
        assertTrue(limits.canSendAudio().getFirst());
        assertTrue(limits.canPlayAudio().getFirst());
    }
}
