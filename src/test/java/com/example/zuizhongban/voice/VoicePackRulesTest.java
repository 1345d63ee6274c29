package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.TestServer;
import com.example.zuizhongban.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under the voice-pack screens: favourites order and search, and when requests are tried again. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackRulesTest {
    private final StubServer server = TestServer.get();
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void favoritesOrderSearchAndStorage() {
        List<FavoriteItem> items = Arrays.asList(
                new FavoriteItem("cute-1", "早安", "", "cute", 500L, 100L),
                new FavoriteItem("game-1", "集合", "", "game", 500L, 300L),
                new FavoriteItem("funny-1", "哈哈哈", "", "funny", 500L, 200L),
                new FavoriteItem("cute-2", "晚安", "", "cute", 500L, 300L));
        // Equal times: the one added later counts as newer.
        assertEquals(Arrays.asList("晚安", "集合", "哈哈哈", "早安"), names(items, "", FavoriteSortOrder.NEWEST));
        assertEquals(Arrays.asList("早安", "哈哈哈", "集合", "晚安"), names(items, "", FavoriteSortOrder.OLDEST));
        assertEquals(Arrays.asList("哈哈哈", "集合", "晚安", "早安"), names(items, "", FavoriteSortOrder.NAME));
        // Search matches the voice or the pack name, in any case, ignoring blanks around the query.
        assertEquals(Arrays.asList("晚安", "早安"), names(items, "CUTE", FavoriteSortOrder.NEWEST));
        assertEquals(Collections.singletonList("哈哈哈"), names(items, "  哈 ", FavoriteSortOrder.NAME));
        assertTrue(names(items, "没有", FavoriteSortOrder.NAME).isEmpty());

        // Stored: a re-read gives them back; toggling twice takes one out again.
        FavoriteManager manager = FavoriteManager.getInstance(app);
        VoiceItem voice = new VoiceItem("game-2", "稳住我们能赢", "", 500L, "game");
        assertTrue(manager.toggle(voice));
        manager.reload();
        assertTrue(manager.isFavorite("game-2"));
        assertEquals(Boolean.FALSE, manager.toggle(voice));
        manager.reload();
        assertTrue(manager.getFavorites().getValue().isEmpty());

        // Unreadable storage: the page shows an error until a retry reads them.
        app.getSharedPreferences("voice_favorites", 0).edit().putString("favorites", "{broken").commit();
        FavoriteViewModel vm = new FavoriteViewModel(manager);
        assertEquals("收藏加载失败", vm.getError().getValue());
        app.getSharedPreferences("voice_favorites", 0).edit().putString("favorites", "[]").commit();
        vm.retry();
        assertNull(vm.getError().getValue());
    }

    @Test
    public void serverErrorsAreRetriedRefusalsAreNot() {
        // A fast network gets two quick retries, a slow one (or a failed probe) one slower retry.
        assertEquals(new RetryStrategy(2, 1000L), NetworkOptimizer.INSTANCE.getRetryStrategy(100L));
        assertEquals(new RetryStrategy(1, 3000L), NetworkOptimizer.INSTANCE.getRetryStrategy(1000L));

        server.setFailing("api/voice-packs", true);
        int before = requests("GET api/voice-packs");
        VoicePackViewModel list = new VoicePackViewModel(new VoicePackRepository(app));
        try {
            TestServer.waitUntil(() -> requests("GET api/voice-packs") == before + 1);
        } finally {
            server.setFailing("api/voice-packs", false);
        }
        TestServer.waitUntil(() -> !list.getState().getValue().getLoading());
        assertNull(list.getState().getValue().getError());
        assertEquals(3, list.getState().getValue().getPacks().size());
        assertEquals(before + 2, requests("GET api/voice-packs"));

        VoiceDetailViewModel detail = new VoiceDetailViewModel(new VoicePackRepository(app), FavoriteManager.getInstance(app));
        detail.load("nope");
        TestServer.waitUntil(() -> !detail.getState().getValue().getLoading());
        assertEquals("语音包或语音不存在", detail.getState().getValue().getError());
        assertEquals(1, requests("GET api/voice-packs/nope"));
    }

    private static List<String> names(List<FavoriteItem> items, String query, FavoriteSortOrder order) {
        List<String> names = new ArrayList<>();
        for (FavoriteItem item : FavoriteViewModelKt.arrangeFavorites(items, query, order)) names.add(item.getName());
        return names;
    }

    private int requests(String line) {
        return Collections.frequency(server.requestLog(), line);
    }
}
