/*
 * Shows a chat with one user, picked by the "user_id" extra, and keeps it current by polling.
 * Every five seconds requestData reloads the signed-in user's record and parses its msg field as a
 * list of ChatBean conversations. It renders the conversation whose user_id matches and remembers
 * it as chatBean at index clickPos. Sending appends the new message to the messages on screen and
 * re-serialises them into chatBean's content. It then writes that conversation back into the list
 * and posts the whole list to the server. The timer is disposed in onDestroy.
 */
package com.example.zuizhongban;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.Toast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.barlibrary.ImmersionBar;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DocChatActivity extends AppCompatActivity {

    private RecyclerView rv_chat;
    private EditText bar_edit_text;
    private TextView text_send;
    private TextView tv_title;
    private int chatUserId;
    /**
     * Becomes true once a poll finds a conversation for chatUserId and is never reset, so later
     * sends replace the entry at clickPos instead of appending.
     */
    private boolean hasData;
    private UserListBean.UsersBean bean;
    /**
     * Index of the matched conversation within list as last parsed; only meaningful while hasData
     * is true.
     */
    private int clickPos;
    private Disposable mDisposable;
    /**
     * All conversations from the last poll; replaced wholesale on each successful poll and sent in
     * full by requestSend.
     */
    private List<ChatBean> list;
    private ChatAdapter adapter;
    /**
     * The conversation being shown; its content field holds the messages as a JSON array of
     * ChatContentBean.
     */
    private ChatBean chatBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
        ThemeSystemBars.apply(this);
        initView();
    }

    private void initView() {
        rv_chat = findViewById(R.id.rv_chat);
        bar_edit_text = findViewById(R.id.bar_edit_text);
        text_send = findViewById(R.id.text_send);
        tv_title = findViewById(R.id.tv_title);

        rv_chat.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(new ArrayList<>());
        rv_chat.setAdapter(adapter);

        // Defaults to 0 when the extra is absent, so the poll then looks for a conversation with
        // user_id 0.
        chatUserId = getIntent().getIntExtra("user_id", 0);

        //定时器
        initTimer();

        //发送
        text_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取输入框内容
                String con = bar_edit_text.getText().toString().trim();
                // trim() means input made only of whitespace is rejected as empty too.
                if (con == null || con.equals("")) {
                    Toast.makeText(DocChatActivity.this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Starts from the messages the adapter shows, so the new message goes after the
                // last polled history; a null or empty result is replaced by a fresh list.
                List<ChatContentBean> chatList = adapter.getData();
                if (chatList == null || chatList.size() == 0) {
                    chatList = new ArrayList<>();
                }
                ChatContentBean bean = new ChatContentBean();
                bean.setContent(con);
                // Each message carries the sender's uid and name, taken from the signed-in user in
                // MyApplication.mUserBean.
                bean.setId(MyApplication.mUserBean.getUser().getUid());
                bean.setName(MyApplication.mUserBean.getUser().getName());
                chatList.add(bean);

                // When no conversation has been found yet, a new one is created, keyed by the
                // signed-in user's own uid and name.
                if (chatBean == null) {
                    chatBean = new ChatBean();
                    chatBean.setUser_id(MyApplication.mUserBean.getUser().getUid());
                    chatBean.setUser_nick(MyApplication.mUserBean.getUser().getName());
                }

                //格式化
                chatBean.setContent(new Gson().toJson(chatList));

                if (list == null) {
                    list = new ArrayList<>();
                }

                // Appends a new conversation when none matched; otherwise overwrites the one at
                // clickPos, so a match at index 2 of three entries keeps the list at three.
                if (!hasData) {
                    //如果历史消息为空
                    list.add(chatBean);
                } else {
                    list.set(clickPos, chatBean);
                }

                //发送
                requestSend();

                // The input is cleared right away, whatever the outcome of the post.
                bar_edit_text.setText("");
            }
        });
    }

    private void initTimer() {
        // Ticks at 0 s, 5 s, 10 s and so on, delivered on the main thread so requestData can touch
        // views; if the take limit is ever reached, onComplete starts a fresh timer.
        Observable.interval(0, 5, TimeUnit.SECONDS).take(1000000000).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can stop polling; a restarted timer overwrites it with its own
                // handle.
                mDisposable = d;
            }

            //消息刷新
            @Override
            public void onNext(Long value) {
                requestData();
            }

            @Override
            public void onError(Throwable e) {

            }

            //计时结束后重新开始
            @Override
            public void onComplete() {
                initTimer();
            }
        });
    }

    private void requestData() {
        // Fetches the signed-in user's own record with a bearer token; its msg field stores every
        // conversation as JSON.
        EasyHttp.get("api/get_info")
                .params("uid", MyApplication.mUserBean.getUser().getUid() + "")
                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {

                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            UserBean userBean = new Gson().fromJson(s, UserBean.class);
                            String msg = userBean.getUser().getMsg();
                            Type type = new TypeToken<List<ChatBean>>() {
                            }.getType();
                            // Replaces list with the server's copy on every poll.
                            list = new Gson().fromJson(msg, type);
                            // Every matching entry is processed, so if several share chatUserId
                            // the last one sets chatBean and clickPos.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getUser_id() == chatUserId) {
                                    chatBean = list.get(i);
                                    tv_title.setText(chatBean.getUser_nick());
                                    hasData = true;
                                    clickPos = i;
                                    //聊天记录
                                    String content = chatBean.getContent();
                                    // An empty history still sets the title, hasData and clickPos,
                                    // but leaves the adapter's current messages in place.
                                    if (content == null || content.equals("")) {
                                        continue;
                                    }

                                    Type type1 = new TypeToken<List<ChatContentBean>>() {
                                    }.getType();
                                    List<ChatContentBean> chatList = new Gson().fromJson(content, type1);

                                    // Replaces what the adapter shows, then scrolls to the last
                                    // message, e.g. position 4 for five messages.
                                    adapter.setNewData(chatList);
                                    rv_chat.scrollToPosition(chatList.size() - 1);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure, including a null msg that leaves list null, is
                            // only logged; the next tick tries again.
                            Log.e("http", e.toString());
                        }
                    }
                });
    }

    private void requestSend() {
        // The body holds msg, which is the whole conversation list as a JSON string nested inside
        // the JSON body, plus the user's uid as a string.
        Map<String, Object> map = new HashMap<>();
        map.put("msg", new Gson().toJson(list));
        map.put("uid", MyApplication.mUserBean.getUser().getUid() + "");

        EasyHttp.post("api/update")
                .upJson(new Gson().toJson(map))
                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // A failed post is retried once with the same body; the user is told only
                        // if the retry also fails, and a successful retry triggers an immediate
                        // refresh.
                        EasyHttp.post("api/update")
                                .upJson(new Gson().toJson(map))
                                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                                .timeStamp(true)
                                .execute(new SimpleCallBack<String>() {
                                    @Override
                                    public void onError(ApiException e) {
                                        Toast.makeText(DocChatActivity.this, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        requestData();
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(String s) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer ends polling, so no further requests start for a destroyed screen.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }
}
