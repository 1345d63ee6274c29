/*
 * Checks how the home screen gets its voice roles: from the stub server, from a one-hour
 * preference cache when the server fails or no network is reported, which role is selected by
 * default, and that a chosen role survives a reload. Each test starts from a logged-in user and
 * seeds the cache straight into SharedPreferences through cacheRoles. voiceListRequests counts the
 * endpoint's entries in the server's request log. tearDown turns getVoiceList failure back off so
 * later tests see a working server.
 */
package com.example.zuizhongban;

import static com.example.zuizhongban.HomeTestKit.awaitRoles;
import static com.example.zuizhongban.HomeTestKit.launch;
import static com.example.zuizhongban.HomeTestKit.roleCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home page's voice roles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class HomePageTest {
    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
        SignedInUser.create();
    }

    @After
    public void tearDown() {
        TestServer.get().setFailing("getVoiceList", false);
        HomeTestKit.tearDown();
    }

    private static int voiceListRequests() {
        // Tests compare this count before and after, since the log can already hold earlier
        // requests.
        return (int) TestServer.get().requestLog().stream().filter(l -> l.startsWith("GET getVoiceList")).count();
    }

    @Test
    public void rolesLoadFromTheServerThenFromTheHourCache() {
        int before = voiceListRequests();
        MainTabActivity first = launch();
        awaitRoles(first);
        assertEquals(8, roleCount(first));
        assertEquals("韵儿", first.mSelectBean.getName());
        // The first launch asks the server exactly once.
        assertEquals(before + 1, voiceListRequests());

        // The next start shows the cached roles even when the server does not answer.
        TestServer.get().setFailing("getVoiceList", true);
        // With the server failing, the eight roles still show, so they came from the cache the
        // first launch wrote, and the default role is nick adxj.
        MainTabActivity second = launch();
        assertEquals(8, roleCount(second));
        assertEquals("adxj", second.mSelectBean.getNick());
    }

    private static void cacheRoles(String json, long ageMillis) {
        // Writes the cache keys directly, back-dating cache_time by ageMillis; commit makes the
        // entry visible before the next launch.
        ApplicationProvider.getApplicationContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_voice_list", json).putLong("cache_time", System.currentTimeMillis() - ageMillis).commit();
    }

    @Test
    public void theCacheServesForAnHour() {
        TestServer.get().setFailing("getVoiceList", true);
        String two = "[{\"nick\":\"ye\",\"name\":\"大叶\"},{\"nick\":\"kiki\",\"name\":\"琪琪\"}]";
        // A cache 59 minutes old is served; at 61 minutes it is not, and with the server failing
        // the screen shows a dialog and no roles.
        cacheRoles(two, 59 * 60_000L);
        assertEquals(2, roleCount(launch()));
        cacheRoles(two, 61 * 60_000L);
        MainTabActivity stale = launch();
        TestServer.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(0, roleCount(stale));
    }

    @Test
    public void offlineTheCachedRolesCanBeRecordedWith() {
        cacheRoles("[{\"nick\":\"ye\",\"name\":\"大叶\"}]", 0);
        Context app = ApplicationProvider.getApplicationContext();
        // No network is reported, yet the fresh cached role is shown and its record button
        // responds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        MainTabActivity activity = launch();
        assertEquals(1, roleCount(activity));
        HomeTestKit.touch(activity.findViewById(R.id.fl_voice), MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(activity.isRequestingPermission); // the press reached the record button (no microphone yet)
    }

    /** The role chosen by default from a cached list (the server not answering). */
    private static String defaultRole(String cached) {
        cacheRoles(cached, 0);
        return launch().mSelectBean.getNick();
    }

    @Test
    public void defaultRoleIsAFlaggedOneThen韵儿ThenTheFirst() {
        TestServer.get().setFailing("getVoiceList", true);
        // A role flagged select wins even when listed last; without one, nick adxj named 韵儿 is
        // chosen; failing that, the first entry.
        assertEquals("kiki", defaultRole("[{\"nick\":\"ye\",\"name\":\"大叶\"},{\"nick\":\"adxj\",\"name\":\"韵儿\"},"
                + "{\"nick\":\"kiki\",\"name\":\"琪琪\",\"select\":true}]"));
        assertEquals("adxj", defaultRole("[{\"nick\":\"ye\",\"name\":\"大叶\"},{\"nick\":\"adxj\",\"name\":\"韵儿\"}]"));
        // 韵儿 needs both its nick and its name.
        assertEquals("ye", defaultRole("[{\"nick\":\"ye\",\"name\":\"大叶\"},{\"nick\":\"adxj\",\"name\":\"别名\"}]"));
    }

    @Test
    public void aChosenRoleIsRememberedAndKeptWhenTheListRefreshesAfterLogin() {
        MainTabActivity activity = launch();
        awaitRoles(activity);
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Clicking the card marks it selected and stores its name under current_voice_type in
        // voice_settings.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("琪琪", activity.mSelectBean.getName());
        assertTrue(activity.mSelectBean.isSelect());
        assertEquals("琪琪", activity.getSharedPreferences("voice_settings", Context.MODE_PRIVATE)
                .getString("current_voice_type", null));

        // A login returns to the main screen (CLEAR_TOP | SINGLE_TOP), which reloads the roles.
        int requests = voiceListRequests();
        // Delivering a new intent to the same activity triggers a reload; the remembered 琪琪 is
        // then kept, which the server list holds as nick kiki.
        HomeTestKit.controller.newIntent(new Intent(activity, MainTabActivity.class));
        TestServer.waitUntil(() -> voiceListRequests() > requests);
        assertEquals("kiki", activity.mSelectBean.getNick());
    }
}
