/*
 * Drives two screens against the shared test server with chosen endpoints made to fail. setUp
 * signs in a fresh user and also fills MyApplication.mUserBean from that user's token, uid and
 * name, so these screens find a login in the form they read. Each test switches one endpoint to
 * failing before it launches its activity. tearDown switches both endpoints back off, because the
 * server object is shared by every test class.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.stubserver.StubServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The chat and picture-choice screens (given a legacy account), when the server does not answer. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private final StubServer server = TestServer.get();
    private int uid;

    @Before
    public void setUp() throws Exception {
        UserDetaiBean user = SignedInUser.create();
        uid = user.id;
        // Built as JSON text so that Gson fills UserBean's nested user object with the same uid
        // that the intents below pass.
        MyApplication.mUserBean = new Gson().fromJson("{\"access_token\":\"" + user.authon
                + "\",\"user\":{\"uid\":" + uid + ",\"name\":\"" + user.name + "\"}}", UserBean.class);
    }

    @After
    public void tearDown() {
        server.setFailing("api/update", false);
        server.setFailing("api/get_info", false);
    }

    private long updates() {
        // Counts every POST to api/update in the server's whole request log. Tests compare against
        // a count taken just before their action, so earlier requests do not affect the result.
        return server.requestLog().stream().filter(l -> l.equals("POST api/update")).count();
    }

    @Test
    public void aChatMessageTheServerRefusesIsTriedTwiceThenReported() {
        server.setFailing("api/update", true);
        ActivityController<DocChatActivity> chat = Robolectric.buildActivity(DocChatActivity.class,
                new Intent().putExtra("user_id", uid)).setup();
        // Taken after setup so that any update sent while the screen opened is excluded. With the
        // endpoint failing, the test expects exactly two more attempts before the failure toast.
        long before = updates();
        ((EditText) chat.get().findViewById(R.id.bar_edit_text)).setText("你好");
        chat.get().findViewById(R.id.text_send).performClick();
        TestServer.waitUntil(() -> "发送失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 2, updates());
        chat.pause().stop().destroy();
    }

    @Test
    public void choosingAPictureBeforeTheUsersInfoArrivesDoesNothing() {
        server.setFailing("api/get_info", true);
        ListBean.UsersBean bean = new Gson().fromJson("{\"uid\":" + uid + "}", ListBean.UsersBean.class);
        SelectPicActivity pick = Robolectric.buildActivity(SelectPicActivity.class,
                new Intent().putExtra("bean", bean)).setup().get();
        // With api/get_info failing, the user's info never arrives, so the click must leave the
        // screen open.
        pick.findViewById(R.id.tv1).performClick();
        assertFalse(pick.isFinishing());
    }
}
