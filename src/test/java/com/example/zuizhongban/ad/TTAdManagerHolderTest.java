/*
 * Checks that the ad SDK holder answers false to an init request made before the user agrees to
 * the privacy terms, and true once the agreement has been given and the SDK reports ready.
 */
package com.example.zuizhongban.ad;

import static org.junit.Assert.assertEquals;

import com.example.zuizhongban.R;
import com.example.zuizhongban.SplashActivity;
import com.example.zuizhongban.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class TTAdManagerHolderTest {
    @Test
    public void theAdSdkStartsOnlyAfterPrivacyConsent() {
        TestServer.get().setSplashEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // The lambda returns Unit.INSTANCE because Java is implementing a Kotlin function type.
        // Each answer is appended, so one assertion checks both the values and the order of the
        // calls.
        TTAdManagerHolder.INSTANCE.ensureInit(splash, ok -> { answers.add(ok); return Unit.INSTANCE; });
        assertEquals(Arrays.asList(false), answers);

        // Agreeing in the privacy dialog starts the SDK (through the Pangle stand-in).
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Polls isSdkReady, because the start triggered by the click is not finished when
        // performClick returns.
        TestServer.waitUntil(TTAdManagerHolder.INSTANCE::isSdkReady);
        TTAdManagerHolder.INSTANCE.ensureInit(splash, ok -> { answers.add(ok); return Unit.INSTANCE; });
        assertEquals(Arrays.asList(false, true), answers);
    }
}
