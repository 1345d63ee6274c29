/*
 * Tests the splash screen's privacy consent and its promotion, with the server's splash switch on
 * by default. Declining the privacy dialog finishes the activity without recording consent.
 * Agreeing records consent, and the test waits for the promotion to replace the default content;
 * its skip button then opens MainTabActivity. Consent outlives the activity, so a second launch
 * shows no dialog, and with the promotion switched off the splash goes straight to the main
 * screen.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.zuizhongban.activity.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {
    @Before
    public void setUp() {
        // Set before every test because one test switches the promotion off and the server is
        // shared.
        TestServer.get().setSplashEnabled(true);
    }

    @Test
    public void refusingPrivacyClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.tv_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(((MyApplication) splash.getApplication()).isPrivacyAgreed());
    }

    @Test
    public void agreeingShowsThePromotionThenSkipOpensTheMainScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(((MyApplication) splash.getApplication()).isPrivacyAgreed());

        // The promotion comes from the server, so the test idles the looper until the default
        // content is hidden rather than checking at once.
        TestServer.waitUntil(() -> splash.findViewById(R.id.splash_default_content).getVisibility() == View.GONE);
        TextView skip = splash.findViewById(R.id.promotion_skip);
        assertEquals("跳过 3", skip.getText().toString());
        skip.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Consent is remembered: the next launch asks no more.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disabledPromotionGoesStraightToTheMainScreen() {
        TestServer.get().setSplashEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The activity finishes only after the server has answered, so the test waits for that
        // before reading the started intent.
        TestServer.waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
    }
}
