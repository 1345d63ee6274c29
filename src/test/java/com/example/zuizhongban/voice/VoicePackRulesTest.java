/*
 * Tests FavoriteViewModel and VoiceDetailViewModel directly, without any screen, using the
 * application's preferences and the shared stub server. Requests are counted in the server's
 * request log, by exact line.
 */
package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.TestServer;
import com.example.zuizhongban.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The rules under the voice-pack screens that the screens do not reach: unreadable favourites, when requests are not tried again. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackRulesTest {
    private final StubServer server = TestServer.get();
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void unreadableFavoritesShowAnErrorUntilARetryReadsThem() {
        FavoriteManager manager = FavoriteManager.getInstance(app);
        // "{broken" is not valid JSON. It is written before the view model exists, and the error
        // is checked right after construction, so the first load happens while the view model is
        // being built.
        app.getSharedPreferences("voice_favorites", Context.MODE_PRIVATE).edit().putString("favorites", "{broken").commit();
        FavoriteViewModel vm = new FavoriteViewModel(manager);
        assertEquals("收藏加载失败", vm.getError().getValue());
        // An empty JSON array reads cleanly, so the retry clears the error.
        app.getSharedPreferences("voice_favorites", Context.MODE_PRIVATE).edit().putString("favorites", "[]").commit();
        vm.retry();
        assertNull(vm.getError().getValue());
    }

    @Test
    public void refusalsAreNotRetriedAndASlowNetworkRetriesOnceLater() {
        // A 100 ms measurement gets RetryStrategy(2, 1000L); a 1000 ms measurement gets
        // RetryStrategy(1, 3000L). The slower network gets fewer, later retries.
        assertEquals(new RetryStrategy(2, 1000L), NetworkOptimizer.INSTANCE.getRetryStrategy(100L));
        assertEquals(new RetryStrategy(1, 3000L), NetworkOptimizer.INSTANCE.getRetryStrategy(1000L));

        VoiceDetailViewModel detail = new VoiceDetailViewModel(new VoicePackRepository(app), FavoriteManager.getInstance(app));
        detail.load("nope");
        // load is asynchronous, so this polls until loading ends before the error is read.
        TestServer.waitUntil(() -> !detail.getState().getValue().getLoading());
        assertEquals("语音包或语音不存在", detail.getState().getValue().getError());
        // Exactly one request: the "does not exist" answer was not retried.
        assertEquals(1, requests("GET api/voice-packs/nope"));
    }

    private int requests(String line) {
        // Counts only log lines equal to the given one, so requests for other paths do not count.
        return Collections.frequency(server.requestLog(), line);
    }
}
