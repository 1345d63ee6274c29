/*
 * Checks two preference stores the sending flow relies on, each read through the app context after
 * HomeTestKit.setUp. The guide test steps through the modes in turn and rewrites the stored day so
 * it stands for an earlier day. The apps test shows that remembered package names come newest
 * first, are not duplicated, leave out WeChat's package and can be removed.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.util.SendAppPreferences;
import com.example.zuizhongban.util.SendGuidePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules under sending: the guide's modes and the remembered apps' order (daily limits: VipLimitManagerTest). */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
    }

    @Test
    public void theGuideShowsAlwaysNotTodayAgainFromTomorrowOrNever() {
        assertTrue(SendGuidePreferences.shouldShow(context));
        SendGuidePreferences.rememberChoice(context, SendGuidePreferences.TODAY);
        assertFalse(SendGuidePreferences.shouldShow(context));
        // Overwrites the stored day in the voice_playback preferences with an old date. A TODAY
        // choice then no longer matches the current day, so the guide shows again.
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
        // WeChat's package is not kept. Remembering a.app a second time moves it to the front
        // instead of adding another entry.
        SendAppPreferences.remember(context, "com.tencent.mm");
        SendAppPreferences.remember(context, "c.app");
        SendAppPreferences.remember(context, "a.app");
        assertEquals(List.of("a.app", "c.app", "b.app"), SendAppPreferences.getPackages(context));
        SendAppPreferences.remove(context, "c.app");
        assertEquals(List.of("a.app", "b.app"), SendAppPreferences.getPackages(context));
    }
}
