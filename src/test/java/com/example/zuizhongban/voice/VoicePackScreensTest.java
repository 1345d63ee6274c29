/*
 * Drives the voice-pack UI end to end. Activities are built with Robolectric, and the Compose
 * nodes they show are found through an empty compose rule. The shared stub server supplies the
 * packs, can be made to fail, and logs every request, so request counts are taken as differences
 * from a count read earlier. The helpers pass Kotlin's default arguments explicitly: exact,
 * case-sensitive text on the merged semantics tree. Every wait polls for up to 10 s.
 */
package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.text.AnnotatedString;
import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.R;
import com.example.zuizhongban.TestServer;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.stubserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The voice-pack browser as a user reaches it: page 1 of the main screen, its overlay, VoicePackActivity. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackScreensTest {
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();
    private final StubServer server = TestServer.get();

    @After
    public void serverUp() {
        server.setFailing("api/voice-packs", false);
    }

    @Test
    public void mainScreenPageListsPacksWithRetryRefreshAndHealth() {
        server.setFailing("api/voice-packs", true);
        // The log keeps earlier requests, so the count is taken before the page loads.
        int before = requests("GET api/voice-packs");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.ll_21).performClick();
        waitFor("加载失败：服务暂不可用");
        // The list request failed three times, and the page showed the error only after the last
        // try.
        assertEquals("one try and two retries", before + 3, requests("GET api/voice-packs"));

        server.setFailing("api/voice-packs", false);
        click(text("重试"));
        waitFor("搞笑语音");
        assertTrue(shows("游戏开黑") && shows("3条语音"));

        int loaded = requests("GET api/voice-packs");
        click(desc("刷新"));
        // Refresh adds exactly one request, and the list is still shown afterwards.
        compose.waitUntil(10_000, () -> requests("GET api/voice-packs") == loaded + 1 && shows("搞笑语音"));
        click(desc("健康检查"));
        // The health check reports the 3 packs the server holds.
        waitFor("服务正常（3个语音包）");
    }

    @Test
    public void voicePackActivityOpensAPackPlaysAndFavoritesAVoice() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets media info with a 60 000 ms (one-minute) duration. The listener
        // keeps each created player's shadow so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildActivity(VoicePackActivity.class).setup();
        waitFor("搞笑语音");
        assertTrue(shows("游戏开黑") && shows("萌妹撒娇"));

        click(text("搞笑语音"));
        waitFor("哈哈哈");
        assertTrue(shows("你在干嘛") && shows("我太难了") && shows("共3条语音"));
        click(desc("播放 哈哈哈"));
        // Playback starts asynchronously, so the first player is polled until it is STARTED.
        TestServer.waitUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The voice file is fetched from the server under the pack path as funny-1.wav.
        assertTrue(server.requestLog().contains("GET api/voice-packs/funny/funny-1.wav"));
        // While playing, the voice's button is described as stop instead of play.
        assertTrue(showsDesc("停止 哈哈哈"));

        click(desc("收藏 哈哈哈"));
        compose.waitUntil(10_000, () -> showsDesc("取消收藏 哈哈哈"));
        // The favourite is stored with its pack name, which the last test relies on to open the
        // pack.
        List<FavoriteItem> favorites = FavoriteManager.getInstance(app()).getFavorites().getValue();
        assertEquals(1, favorites.size());
        assertEquals("funny", favorites.get(0).getPackName());
        click(desc("返回"));
        waitFor("萌妹撒娇");
    }

    @Test
    public void favoritesSearchSortBatchDeleteAndOpenThePack() {
        FavoriteManager favorites = FavoriteManager.getInstance(app());
        // Each toggle adds an item that is not yet a favourite. This order (game-1, funny-1,
        // funny-2) is why "newest first" lists 你在干嘛, 哈哈哈, 集合.
        favorites.toggle(new VoiceItem("game-1", "集合", "", 500L, "game"));
        favorites.toggle(new VoiceItem("funny-1", "哈哈哈", "", 500L, "funny"));
        favorites.toggle(new VoiceItem("funny-2", "你在干嘛", "", 500L, "funny"));
        Robolectric.buildActivity(VoicePackActivity.class).setup();
        waitFor("搞笑语音");
        click(desc("我的喜欢"));
        waitFor("我的收藏");
        assertEquals(Arrays.asList("你在干嘛", "哈哈哈", "集合"), rows());

        click(desc("搜索"));
        // The field is found by its test tag. "哈" appears in only one of the three names.
        TextActionsKt.performTextInput(FindersKt.onNodeWithTag(compose, "favorite_search", false), "哈");
        compose.waitUntil(10_000, () -> rows().equals(Collections.singletonList("哈哈哈")));
        click(desc("清空"));
        compose.waitUntil(10_000, () -> rows().size() == 3);

        sortBy("最早收藏");
        assertEquals(Arrays.asList("集合", "哈哈哈", "你在干嘛"), rows());
        sortBy("按名称");
        assertEquals(Arrays.asList("哈哈哈", "集合", "你在干嘛"), rows());
        sortBy("最新收藏");
        assertEquals(Arrays.asList("你在干嘛", "哈哈哈", "集合"), rows());

        // The second 全选 must clear the selection: after it, picking two rows gives "已选 2 项".
        click(desc("批量操作"));
        click(text("全选"));
        waitFor("已选 3 项");
        click(text("全选"));
        click(text("集合"));
        click(text("你在干嘛"));
        waitFor("已选 2 项");
        click(desc("删除选中"));
        waitFor("我的收藏");
        assertEquals(Collections.singletonList("哈哈哈"), rows());
        assertEquals(1, favorites.getFavorites().getValue().size());

        // Tapping a favourite opens its pack, whose list shows the voice as already favourited.
        click(text("哈哈哈"));
        compose.waitUntil(10_000, () -> showsDesc("取消收藏 哈哈哈"));
        assertTrue(shows("搞笑语音") && shows("我太难了"));
    }

    @Test
    public void overlayOpensOverTheMainScreenMovesItsPagesAndCloses() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ViewPager pages = main.findViewById(R.id.vp_main);
        // ll_21 opens the voice-pack page, where the 浮窗 button opens the overlay.
        main.findViewById(R.id.ll_21).performClick();
        waitFor("浮窗");
        click(text("浮窗"));
        assertTrue(VoicePackOverlay.Companion.isShowing());
        waitFor("批量下载");

        click(text("批量下载"));
        compose.waitForIdle();
        // 批量下载 in the overlay moves the ViewPager to index 2, highlights tv3 in tv_select, and
        // closes the overlay.
        assertEquals(2, pages.getCurrentItem());
        assertEquals(ContextCompat.getColor(main, R.color.tv_select), ((TextView) main.findViewById(R.id.tv3)).getCurrentTextColor());
        assertFalse(VoicePackOverlay.Companion.isShowing()); // the page switched to is what shows
        assertFalse(shows("批量下载"));

        // The overlay is opened a second time to check that 返回 closes it too.
        main.findViewById(R.id.ll_21).performClick();
        click(text("浮窗"));
        waitFor("批量下载");
        click(desc("返回"));
        compose.waitForIdle();
        assertFalse(VoicePackOverlay.Companion.isShowing());
        assertFalse(shows("批量下载"));
    }

    /**
     * Opens the sort menu, picks the order by its label, and waits for idle so rows() reads the
     * re-sorted list.
     */
    private void sortBy(String order) {
        click(desc("排序"));
        click(text(order));
        compose.waitForIdle();
    }

    /** The names of the favourites shown, top to bottom. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Passing false for atLeastOneRootRequired gives an empty list when nothing is shown.
        for (SemanticsNode node : FindersKt.onAllNodesWithTag(compose, "favorite_item", false).fetchSemanticsNodes(false, null)) {
            // Each tagged row node yields its text list, and the first text is taken as the name.
            // A row without text gives null and fails here.
            List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            names.add(texts.get(0).getText());
        }
        return names;
    }

    private int requests(String line) {
        return Collections.frequency(server.requestLog(), line);
    }

    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    private SemanticsNodeInteraction text(String text) {
        return FindersKt.onNodeWithText(compose, text, false, false, false);
    }

    private SemanticsNodeInteraction desc(String description) {
        return FindersKt.onNodeWithContentDescription(compose, description, false, false, false);
    }

    private void click(SemanticsNodeInteraction node) {
        ActionsKt.performClick(node);
    }

    private boolean shows(String text) {
        // An empty list, including the case of no Compose root at all, means "not shown", so the
        // check can be polled.
        return !FindersKt.onAllNodesWithText(compose, text, false, false, false).fetchSemanticsNodes(false, null).isEmpty();
    }

    private boolean showsDesc(String description) {
        return !FindersKt.onAllNodesWithContentDescription(compose, description, false, false, false)
                .fetchSemanticsNodes(false, null).isEmpty();
    }

    private void waitFor(String text) {
        // waitUntil throws if the text has not appeared within 10 000 ms.
        compose.waitUntil(10_000, () -> shows(text));
    }
}
