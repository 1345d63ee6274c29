/*
 * Drives the home voice-changing screen hosted by MainTabActivity. It fills a three-column role
 * grid from a one-hour SharedPreferences cache or a network request, turns press-and-hold gestures
 * on the record button into recording calls on the activity, and mirrors the activity's playback,
 * send and feedback state into buttons and labels. The role tapped in the grid is written to the
 * activity's mSelectBean, and the activity's recordFile and successFile feed the RecordEvent
 * filter and the save path. RecordEvent messages from EventBus enable or disable the save button
 * and can start conversion at once. The isVoiceListLoaded and isLoadingVoiceList flags coordinate
 * onResume, the cache path and the request callbacks, and the record button only reacts after
 * loadVoiceListFromNetwork has run and called initListener.
 */
package com.example.zuizhongban;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.adapter.VoiceCardAdapter;
import com.example.zuizhongban.adapter.VoiceHistoryAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.AudioFileFormat;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.DialogCooldownManager;
import com.example.zuizhongban.util.ReviewUnlockManager;
import com.example.zuizhongban.util.Toast;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.example.zuizhongban.view.AutoScrollTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页变声界面Fragment
 */
public class MainFragment extends Fragment {

    // 核心组件
    private RecyclerView rv; // 角色列表

    /**
     * Holds the role beans whose select flags drive the highlighted card; every loader replaces
     * its data with setNewData, and setDefaultSelectedVoice then edits flags on those same bean
     * objects.
     */
    private VoiceCardAdapter adapter; // 角色适配器
    /**
     * Gets its touch listener only from initListener, so until loadVoiceListFromNetwork has run
     * once, pressing this button does not start recording.
     */
    private Button fl_voice; // 录音按钮

    // 标记列表是否已加载，避免重复请求
    private boolean isVoiceListLoaded = false;

    // 单次按下仅创建一个流程，避免长按连点产生多条请求
    private boolean recordingTouchAccepted;

    // 防止重复加载的标志
    private boolean isLoadingVoiceList = false;

    // 页面顶部入口
    private Button btnHistory; // 历史记录按钮
    /**
     * Starts disabled at half alpha; a RECORD_SUCCESS event enables it, while RECORD_START,
     * RECORD_FAILED and each save attempt return it to the disabled look.
     */
    private Button btnSave; // 保存按钮

    // 录音结果动作只依赖 MainTabActivity 中的固定状态源。
    private Button btnSendAgain; // 发送按钮
    /**
     * Filled by updateTrialCountDisplay, which hides it entirely for VIP or admin users.
     */
    private TextView tvTrialCount; // 免费机会数量显示
    /**
     * The touch listener switches it to the recording prompt on an accepted press and back to the
     * hold-to-record prompt on release.
     */
    private TextView tvRecordStatus; // 录音辅助状态
    /**
     * Its label, icon and enabled state are rewritten by refreshResultActions from the activity's
     * playback flags.
     */
    private Button btnPlayCurrent; // 当前录音回放入口

    // 浮窗入口
    private TextView tvFloatingWindow;

    // 根容器（用于动态添加UI）
    private CoordinatorLayout fl_root;

    // 辅助请求提示视图
    private View loadingView;

    // 试听播放器
    private MediaPlayer mediaPlayer;

    /**
     * Builds the view, wires every button, then registers for RecordEvent; the role list itself is
     * requested later, from onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);
        initView(view);
        initFloatingWindowButton(view);

        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard matters because EventBus throws when an already registered
            // subscriber registers again, and this instance stays registered from an earlier
            // onCreateView until onDestroy.
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page because the trial text depends on login and VIP data in
        // MyApplication, which this fragment does not observe.
        updateTrialCountDisplay();
        // Re-reads playback, send and feedback flags from the activity so the buttons match
        // whatever changed while the page was hidden.
        refreshResultActions();

        // Three cases: nothing loaded and nothing pending starts the cache-first load; a list
        // marked loaded but with an empty adapter, as after showEmptyState cleared it, loads
        // again; otherwise the current cards stay. A pending request with an empty adapter also
        // reaches the second branch, where loadVoiceList returns at its in-progress guard.
        if (!isVoiceListLoaded && !isLoadingVoiceList) {
            Log.d("MainFragment", "首次加载或需要刷新，开始网络请求");
            loadVoiceListCacheFirst();
        } else if (adapter.getData().isEmpty()) {
            Log.d("MainFragment", "适配器数据为空，显示加载并重新请求");
            loadVoiceListCacheFirst();
        } else {
            Log.d("MainFragment", "数据已存在，跳过加载");
        }
    }

    /**
     * 加载变声角色列表（缓存优先）
     */
    private void loadVoiceListCacheFirst() {
        // Goes through the cache-first path; loadVoiceListFromNetwork(boolean) skips the
        // cache and asks the network directly.
        loadVoiceList();
    }

    /**
     * 公开方法：刷新变声列表，供登录成功后调用
     */
    public void refreshVoiceList() {
        // 重置加载状态，强制重新加载
        isVoiceListLoaded = false;
        // Clearing isLoadingVoiceList as well lets loadVoiceList proceed even while an earlier
        // request has not yet called back.
        isLoadingVoiceList = false;
        loadVoiceListCacheFirst();
    }

    @Override
    public void onDestroy() {
        // Unregistration here pairs with the registration in onCreateView; the player created in
        // initView is released at the same time.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mediaPlayer != null) mediaPlayer.release();
    }

    /**
     * 初始化视图
     */
    private void initView(View view) {
        // Binds views, forwards the play, retry and send buttons to the activity, prepares the
        // save and history buttons, and builds the empty role grid that the loaders fill later.
        Log.d("MainFragment", "开始初始化视图");

        // ========== 组件绑定 ==========
        MainTabActivity activity = (MainTabActivity) getActivity();
        rv = view.findViewById(R.id.rv); // 角色列表
        fl_voice = view.findViewById(R.id.fl_voice); // 录音按钮
        btnHistory = view.findViewById(R.id.btn_history); // 历史记录按钮
        btnSendAgain = view.findViewById(R.id.btn_send_again);
        btnPlayCurrent = view.findViewById(R.id.btn_play_current);
        // Each of these click handlers looks the activity up at click time and does nothing when
        // the fragment is detached, instead of using the activity captured above.
        btnPlayCurrent.setOnClickListener(v -> {
            MainTabActivity currentActivity = (MainTabActivity) getActivity();
            if (currentActivity != null) {
                currentActivity.toggleCurrentPlayback();
            }
        });
        view.findViewById(R.id.home_voice_retry).setOnClickListener(v -> {
            MainTabActivity currentActivity = (MainTabActivity) getActivity();
            if (currentActivity != null) {
                currentActivity.retryVoiceAction();
            }
        });
        btnSendAgain.setOnClickListener(v -> {
            MainTabActivity currentActivity = (MainTabActivity) getActivity();
            if (currentActivity != null) {
                currentActivity.sendCurrentHomeResult();
            }
        });
        // At this point getView() still returns null because onCreateView has not returned the
        // view yet, so only the send and play buttons and the record button alpha are updated; the
        // status and feedback area waits for the next call.
        refreshResultActions();
        btnSave = view.findViewById(R.id.btn_save); // 保存按钮
        fl_root = view.findViewById(R.id.fl_root); // 根容器（动态UI用）
        tvRecordStatus = view.findViewById(R.id.tv_record_status);

        // ========== 验证组件是否找到 ==========
        Log.d("MainFragment", "fl_voice: " + (fl_voice != null ? "找到" : "未找到"));
        Log.d("MainFragment", "btnHistory: " + (btnHistory != null ? "找到" : "未找到"));
        Log.d("MainFragment", "btnSave: " + (btnSave != null ? "找到" : "未找到"));
        // ===================================

        // ========== 初始化历史记录按钮 ==========
        if (btnHistory != null) {
            Log.d("MainFragment", "历史记录按钮初始化成功");
            btnHistory.setVisibility(View.VISIBLE);
            setupHistoryButtonListener(); // 设置历史记录按钮点击事件
        } else {
            Log.e("MainFragment", "历史记录按钮初始化失败 - findViewById返回null");
        }
        // ===================================

        // ========== 初始化保存按钮 ==========
        if (btnSave != null) {
            Log.d("MainFragment", "保存按钮初始化成功");
            btnSave.setVisibility(View.VISIBLE);
            // 默认禁用保存功能
            btnSave.setEnabled(false);
            // Disabled plus half alpha is the pairing used throughout this class for an
            // unavailable save button.
            btnSave.setAlpha(0.5f);
            setupSaveButtonListener(); // 设置保存按钮点击事件
        } else {
            Log.e("MainFragment", "保存按钮初始化失败 - findViewById返回null");
        }
        // ===================================

        // 初始化播放器
        if (mediaPlayer != null) mediaPlayer.release(); // the one of an earlier view
        // A new player is created for each view; onDestroy releases the last one.
        mediaPlayer = new MediaPlayer();

        // 初始化免费机会统计显示
        tvTrialCount = view.findViewById(R.id.tv_trial_count);
        // Must follow the tvTrialCount lookup, since updateTrialCountDisplay returns early while
        // that field is null.
        updateTrialCountDisplay();

        AutoScrollTextView tvWarning = view.findViewById(R.id.tv_warning);
        if (tvWarning != null) {
            tvWarning.setScrollSpeed(8);
            tvWarning.setScrollPause(2000);
            tvWarning.requestFocus();
        }

        // ========== RecyclerView配置 ==========
        // 添加间距装饰
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                parent.getChildAdapterPosition(view);
                // Every card gets 8 px on each side, so neighbours end up 16 px apart while the
                // grid edges keep 8 px; these are raw pixels, not dp.
                outRect.left = 8;
                outRect.right = 8;
                outRect.top = 8;
                outRect.bottom = 8;
            }
        });

        // GridLayout布局（3列）
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        rv.setLayoutManager(layoutManager);
        // 性能优化：增加缓存
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        ArrayList<MainBean> homeVoiceList = new ArrayList<>();
        // Starts empty; loadVoiceList, loadCachedVoiceList or the network callback later swap in
        // the real list.
        adapter = new VoiceCardAdapter(R.layout.item_voice_card_new, homeVoiceList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Selection is frozen while the activity is converting, matching the role lock
                // hint that refreshResultActions shows.
                if (activity.isConvertingVoice()) return;

                // Clearing all flags first means a logged-out tap still removes the old highlight,
                // then only shows the login hint and leaves mSelectBean unchanged.
                setAllUnselect();
                if (MyApplication.mUserData == null) {
                    showLoginHintWithCooldown();
                } else {
                    adapter.getData().get(position).setSelect(true);
                    // Only the tapped row is notified here because setAllUnselect already handed
                    // the whole list back to setNewData.
                    adapter.notifyItemChanged(position);
                    // mSelectBean on the activity is the shared record of the chosen role;
                    // syncVoiceSelection is called right after it is replaced.
                    activity.mSelectBean = adapter.getData().get(position);
                    activity.syncVoiceSelection();
                }
            }
        });
        rv.setAdapter(adapter);
        setupRoleScrollHint(view);
        // ================================================

        // 创建加载提示视图
        createLoadingView(view);

        Log.d("MainFragment", "initView完成，等待onResume加载数据");
    }

    /**
     * Shows a hint button only when the grid can scroll: while more cards lie below, a 30-role
     * list reads "30个角色 · 上滑查看 ↓", and at the bottom it offers a return to the top. Tapping pages
     * down or jumps back to the first card.
     */
    private void setupRoleScrollHint(View root) {
        // Locals are captured so the runnable and listeners keep the grid and adapter present at
        // setup; the local adapter shadows the field of the same name.
        RecyclerView roles = rv;
        VoiceCardAdapter adapter = this.adapter;
        Button hint = root.findViewById(R.id.home_roles_more);
        Runnable updateHint = () -> {
            boolean canDown = roles.canScrollVertically(1);
            // A list that fits on screen can scroll neither way, so the hint is hidden and no text
            // is computed.
            boolean scrolled = canDown || roles.canScrollVertically(-1);
            hint.setVisibility(scrolled ? View.VISIBLE : View.GONE);
            if (!scrolled) return;
            String text = canDown
                    ? adapter.getData().size() + "个角色 · 上滑查看 ↓"
                    : "已到底 · 返回顶部 ↑";
            // Skips setText and the content description when the text is unchanged, which is the
            // usual case on scroll callbacks.
            if (!text.contentEquals(hint.getText())) {
                hint.setText(text);
                hint.setContentDescription(canDown
                        ? "共" + adapter.getData().size() + "个角色，上滑或点按查看更多"
                        : "已到角色列表底部，点按返回顶部");
            }
        };
        hint.setOnClickListener(v -> {
            if (roles.canScrollVertically(1)) {
                // Pages down by three quarters of the visible height, for example 600 px for an
                // 800 px grid, so part of the previous view stays on screen across the jump.
                roles.smoothScrollBy(0, roles.getHeight() * 3 / 4);
            } else {
                roles.smoothScrollToPosition(0);
            }
        });
        // Three triggers keep the hint current: scrolling, a change in the grid's bounds, and full
        // data changes from the adapter.
        roles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateHint.run();
            }
        });
        roles.addOnLayoutChangeListener((v, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> updateHint.run());
        // Only onChanged is overridden, which full notifyDataSetChanged refreshes reach;
        // single-item notifications such as notifyItemChanged go to onItemRangeChanged instead.
        // Posting waits until the new cards are laid out, so canScrollVertically reflects them.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                roles.post(updateHint);
            }
        });
        // The first evaluation is posted because before layout the grid reports no scroll range.
        roles.post(updateHint);
    }

    /**
     * 动态创建加载提示视图
     */
    private void createLoadingView(View parentView) {
        // Builds a centred spinner-and-text overlay that starts hidden; it is added to fl_root and
        // stored in loadingView only when the passed root itself is a CoordinatorLayout, otherwise
        // loadingView stays null. Any exception is logged and swallowed so view creation
        // continues.
        try {
            // 动态创建加载提示视图
            LinearLayout loadingLayout = new LinearLayout(getContext());
            loadingLayout.setOrientation(LinearLayout.VERTICAL);
            loadingLayout.setGravity(Gravity.CENTER);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.surface_primary));

            // 添加进度条
            ProgressBar progressBar = new ProgressBar(getContext());
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Leaves a 16 px gap between the spinner and the text below it.
            progressParams.setMargins(0, 0, 0, 16);
            loadingLayout.addView(progressBar, progressParams);

            // 添加文本
            TextView loadingText = new TextView(getContext());
            loadingText.setText("正在加载变声角色...");
            loadingText.setTextSize(16);
            loadingText.setTextColor(getResources().getColor(R.color.text_secondary));
            loadingText.setGravity(Gravity.CENTER);
            loadingLayout.addView(loadingText);

            // 设置布局参数
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT
            );
            loadingLayout.setLayoutParams(layoutParams);
            loadingLayout.setVisibility(View.GONE);

            // 添加到 fl_root 容器
            if (parentView instanceof CoordinatorLayout) {
                CoordinatorLayout coordinatorLayout = parentView.findViewById(R.id.fl_root);
                coordinatorLayout.addView(loadingLayout);
                loadingView = loadingLayout;
                Log.d("MainFragment", "动态创建加载提示视图成功");
            }

        } catch (Exception e) {
            Log.e("MainFragment", "创建加载提示视图失败: " + e.getMessage(), e);
            // 不影响主要功能，继续执行
        }
    }

    /**
     * Returns false when there is no context, no connectivity service, no active network, a
     * transport other than Wi-Fi, cellular or Ethernet, or any exception; it does not test whether
     * the network actually reaches the server.
     */
    private boolean isNetworkAvailable() {
        if(getContext()==null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Android 6.0+使用NetworkCapabilities
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // 兼容旧版本
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Before API 23 the NetworkInfo path is used because getActiveNetwork and
                    // NetworkCapabilities queries on it need API 23.
                    return activeNetwork != null && activeNetwork.isConnected();
                }
                // 新版本使用NetworkCapabilities
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    // An active network that carries only another transport, such as Bluetooth,
                    // counts as unavailable here.
                    return capabilities != null && (
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    );
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "检查网络状态失败: " + e.getMessage());
        }
        return false;
    }

    /**
     * 显示空状态：网络类错误用对话框提示，其他用Toast
     */
    private void showEmptyState(String message) {
        // Clears the grid on the UI thread and picks the prompt by keyword: messages containing
        // 网络, 连接 or 加载失败 get a dialog with a retry button, others a toast. For example
        // "服务器连接失败，请检查网络连接" gets the dialog, while "暂无变声角色" and "数据解析失败，请稍后重试" get a toast.
        // Nothing happens when detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 更新适配器数据为空
                adapter.setNewData(new ArrayList<>());

                // 网络错误使用AlertDialog，其他错误使用Toast
                if (message.contains("网络") || message.contains("连接") || message.contains("加载失败")) {
                    // 使用AlertDialog显示网络错误，更醒目
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle("加载失败")
                            .setMessage(message + "\n\n可能的解决方案：\n" +
                                    "1. 检查网络连接\n" +
                                    "2. 重新启动应用\n" +
                                    "3. 稍后重试")
                            .setPositiveButton("重试", (d, which) -> {
                                // Retry goes straight to the network, skipping the cache, and in
                                // foreground mode so another failure is shown again.
                                Log.d("MainFragment", "用户点击重试，重新加载变声角色列表");
                                loadVoiceListFromNetwork(false);
                            })
                            .setNegativeButton("取消", (d, which) -> d.dismiss())
                            .setCancelable(true)
                            .create();
                    ((MainTabActivity) getActivity()).showInAppDialog(dialog);
                } else {
                    // 其他错误使用Toast显示
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }

                Log.d("MainFragment", "显示空状态: " + message);
            });
        }
    }

    /**
     * Passes the list to the activity's floating window through a post on the fragment view, so it
     * runs on the main thread after the current work; with no view nothing is passed. The list
     * object shared here is the one the adapter holds.
     */
    private void handleFloatingWindowLogic(MainTabActivity mainTabActivity, List<MainBean> voiceList) {
        if (getView() != null) {
            getView().post(() -> {
                try {
                    // 更新浮窗数据，供后续使用
                    mainTabActivity.updateFloatingWindowData(voiceList);
                    Log.d("FloatingWindow", "调用updateFloatingWindowData，数据量: " + voiceList.size());

                    if (mainTabActivity.isFloatingWindowShowing()) {
                        Log.d("FloatingWindow", "悬浮窗已显示，数据已更新");
                    } else {
                        Log.d("FloatingWindow", "悬浮窗未显示，数据已保存供后续使用");
                    }

                } catch (Exception e) {
                    Log.e("FloatingWindow", "处理悬浮窗逻辑失败: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * 加载缓存的变声角色列表
     */
    private void loadCachedVoiceList() {
        // Shows cached roles only if stored less than an hour ago (3600000 ms = 60 × 60 × 1000):
        // cached at T, a call at T+59 min uses them, at T+61 min it falls to
        // showEmptyState("暂无变声角色"), which toasts. A read or parse exception gives "加载失败", which
        // opens the retry dialog. A missing cache_time reads as 0, so stored data then always
        // counts as expired.
        try {
            SharedPreferences sp = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            String cachedData = sp.getString("cached_voice_list", null);
            long cacheTime = sp.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            if (cachedData != null && (currentTime - cacheTime) < 3600000) { // 缓存1小时
                Type type = new TypeToken<List<MainBean>>(){}.getType();
                List<MainBean> cachedList = new Gson().fromJson(cachedData, type);

                if (cachedList != null && !cachedList.isEmpty()) {
                    adapter.setNewData(cachedList);
                    setDefaultSelectedVoice(cachedList);
                    // 处理悬浮窗逻辑
                    if (getActivity() instanceof MainTabActivity) {
                        handleFloatingWindowLogic((MainTabActivity) getActivity(), cachedList);
                    }
                    Log.d("MainFragment", "从缓存加载变声角色列表，数量: " + cachedList.size());
                    return;
                }
            }
            showEmptyState("暂无变声角色");
        } catch (Exception e) {
            Log.e("MainFragment", "加载缓存数据失败: " + e.getMessage());
            showEmptyState("加载失败");
        }
    }

    /**
     * 缓存变声角色列表数据
     */
    private void cacheVoiceList(Object data) {
        try {
            SharedPreferences sp = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            String jsonData;

            if (data instanceof String) {
                jsonData = (String) data;
            } else if (data instanceof List) {
                jsonData = new Gson().toJson(data);
            } else {
                Log.e("MainFragment", "不支持的缓存数据类型");
                return;
            }

            long currentTime = System.currentTimeMillis();

            sp.edit()
                    .putString("cached_voice_list", jsonData)
                    .putLong("cache_time", currentTime)
                    .apply();

            Log.d("MainFragment", "变声角色列表已缓存");
        } catch (Exception e) {
            Log.e("MainFragment", "缓存数据失败: " + e.getMessage());
        }
    }

    /**
     * 获取缓存的变声角色列表
     */
    private String getCachedVoiceList() {
        // Returns the stored JSON only when it is under an hour old and null otherwise, including
        // on any exception. A cache_time later than the current clock gives a negative age and
        // counts as fresh.
        try {
            SharedPreferences sp = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            String cachedData = sp.getString("cached_voice_list", null);
            long cacheTime = sp.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            // 检查缓存时效性（1小时）
            if (cachedData != null && (currentTime - cacheTime) < 3600000) {
                Log.d("MainFragment", "找到有效缓存数据");
                return cachedData;
            } else {
                if (cachedData != null) {
                    Log.d("MainFragment", "缓存数据已过期");
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "获取缓存数据失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 加载变声角色列表（实现缓存优先机制）
     */
    private void loadVoiceList() {
        // Cache first: a fresh, non-empty cached list fills the grid, marks the list loaded and
        // still starts a background refresh; a missing, stale, empty or unparsable cache falls
        // through to a foreground network request.
        Log.d("MainFragment", "开始加载变声角色列表");

        MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
        if (mainTabActivity == null) {
            // With no activity it returns before any request, so initListener is not reached on
            // this call.
            Log.e("MainFragment", "Activity为null，无法加载数据");
            return;
        }

        // 检查是否已经在加载中，避免重复请求
        if (isLoadingVoiceList) {
            Log.d("MainFragment", "正在加载中，跳过重复请求");
            return;
        }

        // 缓存优先机制：首先检查缓存
        String cachedData = getCachedVoiceList();
        if (cachedData!= null &&!cachedData.isEmpty()) {
            Log.d("MainFragment", "找到缓存数据，优先使用缓存");
            try {
                Type type = new TypeToken<List<MainBean>>(){}.getType();
                List<MainBean> cachedList = new Gson().fromJson(cachedData, type);
                if (cachedList!= null &&!cachedList.isEmpty()) {
                    adapter.setNewData(cachedList);
                    setDefaultSelectedVoice(cachedList);
                    if (getActivity() instanceof MainTabActivity) {
                        handleFloatingWindowLogic((MainTabActivity) getActivity(), cachedList);
                    }
                    // 标记列表已加载
                    isVoiceListLoaded = true;
                    // Because isVoiceListLoaded is already true, the background refresh started
                    // next stays quiet on failure, and onResume will not reload while cards exist.
                    Log.d("MainFragment", "缓存数据加载成功，数量: " + cachedList.size());
                    // 缓存加载后，仍然启动后台更新
                    loadVoiceListFromNetwork(true);
                    return;
                }
            } catch (Exception e) {
                // A parse failure is only logged; control continues to the foreground request
                // below.
                Log.e("MainFragment", "解析缓存数据失败: " + e.getMessage());
            }
        }

        // 如果没有缓存或缓存无效，则从网络请求
        loadVoiceListFromNetwork(false);
    }

    /**
     * 从网络加载变声角色列表，请求发出后设置录音按钮监听
     * @param isBackgroundUpdate 是否为后台更新模式（不显示错误提示）
     */
    private void loadVoiceListFromNetwork(boolean isBackgroundUpdate) {
        // A call made while a request is outstanding returns here without attaching the record
        // listener.
        if (isLoadingVoiceList) {
            return;
        }

        // Offline: the error prompt appears only for a foreground load with nothing shown yet, so
        // a background refresh over cached roles fails silently; the record listener is still
        // attached either way.
        if (!isNetworkAvailable()) {
            Log.e("MainFragment", "网络不可用，无法加载变声角色列表");
            if (!isBackgroundUpdate && !isVoiceListLoaded) {
                showEmptyState("网络连接不可用，请检查网络设置");
            }
            initListener(); // offline too, so cached roles can be recorded with
            return;
        }
        // 防止重复加载
        isLoadingVoiceList = true;

        // 记录网络状态
        Log.d("MainFragment", "开始从网络加载变声角色列表，网络状态: 可用");

        // Read and write timeouts are 15 s and the connect timeout 10 s; the loading flag was set
        // just before, and each callback clears it first.
        EasyHttp.get("getVoiceList")
                .timeStamp(true)
                .readTimeOut(15000)
                .writeTimeOut(15000)
                .connectTimeout(10000)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // Clearing the flag before anything else lets the retry dialog's request
                        // pass the in-progress guard.
                        isLoadingVoiceList = false;

                        // 错误信息记录
                        String errorInfo = "错误代码: " + e.getCode() +
                                ", 错误信息: " + e.getMessage() +
                                ", 错误类型: " + e.getClass().getSimpleName();
                        Log.e("MainFragment", "获取变声角色列表失败: " + errorInfo);

                        // 分析具体网络错误
                        String errorMsg = "网络加载失败，请稍后重试";
                        // The message is matched in order and the first hit wins:
                        // "SocketTimeoutException: timeout" contains neither 连接失败 nor
                        // ConnectException, so it becomes the timeout text. Unmatched or null
                        // messages keep the generic "网络加载失败，请稍后重试".
                        if (e.getMessage() != null) {
                            if (e.getMessage().contains("连接失败") || e.getMessage().contains("ConnectException")) {
                                Log.e("MainFragment", "服务器连接失败，可能的原因：1.网络不稳定 2.服务器无响应 3.防火墙阻止");
                                errorMsg = "服务器连接失败，请检查网络连接";
                            } else if (e.getMessage().contains("超时") || e.getMessage().contains("timeout")) {
                                Log.e("MainFragment", "网络请求超时，服务器响应缓慢");
                                errorMsg = "网络请求超时，请稍后重试";
                            } else if (e.getMessage().contains("DNS") || e.getMessage().contains("UnknownHost")) {
                                Log.e("MainFragment", "DNS解析失败，无法找到服务器地址");
                                errorMsg = "域名解析失败，请检查网络设置";
                            }
                        }

                        // 后台更新模式：静默处理，不显示Toast
                        if (!isBackgroundUpdate && !isVoiceListLoaded) {
                            // Every candidate text contains 网络 or 连接, so showEmptyState opens the
                            // retry dialog and a toast appears as well. A foreground failure after
                            // a list was already shown displays nothing.
                            showEmptyState(errorMsg);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        } else if (isBackgroundUpdate) {
                            // 后台更新失败，保持使用缓存数据，不显示打扰用户的提示
                            Log.d("MainFragment", "后台更新失败，继续使用缓存数据");
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Both flags change as soon as a response arrives, before parsing, so an
                        // empty or unparsable body still counts as loaded; a foreground empty
                        // result then clears the grid, and the empty-adapter branch of onResume
                        // requests again on the next resume.
                        isLoadingVoiceList = false;
                        isVoiceListLoaded = true;
                        // 在后台线程中处理JSON解析工作
                        new Thread(() -> {
                            try {
                                // 解析JSON数据
                                Type type = new TypeToken<List<MainBean>>(){}.getType();
                                // Gson parsing runs on a new thread; getActivity() is checked
                                // again before returning to the UI thread, and when detached the
                                // grid update is dropped after the cache write.
                                List<MainBean> voiceList = new Gson().fromJson(response, type);

                                // A background refresh that returns an empty list leaves the
                                // cached cards untouched; only a foreground load reports it.
                                if (voiceList!= null &&!voiceList.isEmpty()) {
                                    Log.d("MainFragment", "解析到变声角色数量: " + voiceList.size());
                                    // 缓存数据
                                    cacheVoiceList(voiceList);
                                    // 回到主线程更新UI
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            try {
                                                Log.d("MainFragment", "开始更新适配器，当前数据大小: " + voiceList.size());
                                                adapter.setNewData(voiceList);
                                                // Selection flags are written onto the very beans
                                                // the adapter now holds, and the full notify that
                                                // follows redraws them.
                                                setDefaultSelectedVoice(voiceList);
                                                // 确保适配器通知更新
                                                adapter.notifyDataSetChanged();
                                                Log.d("MainFragment", "适配器更新完成，当前适配器数据大小: " + adapter.getData().size());
                                                // 检查RecyclerView状态
                                                if (rv != null) {
                                                    Log.d("MainFragment", "RecyclerView状态 - 可见性: " + rv.getVisibility()+ ", 子项数量: " + rv.getChildCount());
                                                }

                                                Log.d("MainFragment", "变声角色列表更新完成");
                                                // 处理悬浮窗逻辑
                                                handleFloatingWindowLogic((MainTabActivity) getActivity(), voiceList);
                                            } catch (Exception e) {
                                                Log.e("MainFragment", "更新适配器时出错: " + e.getMessage(), e);
                                            }
                                        });
                                    }
                                } else {
                                    Log.e("MainFragment", "解析到的变声角色列表为空");
                                    if (getActivity() != null && !isBackgroundUpdate) {
                                        getActivity().runOnUiThread(() -> showEmptyState("暂无变声角色数据"));
                                    }
                                }
                            } catch (Exception e) {
                                // Parse errors are reported only in foreground mode; over cards
                                // already shown from cache they are only logged.
                                Log.e("MainFragment", "解析变声角色列表JSON失败: " + e.getMessage(), e);
                                if (getActivity() != null && !isBackgroundUpdate) {
                                    getActivity().runOnUiThread(() -> {
                                        showEmptyState("数据解析失败，请稍后重试");
                                        Toast.makeText(getContext(), "数据解析失败", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }
                        }).start();
                    }
                });

        // The record button gets its touch listener here, after a request has been issued, or in
        // the offline return above.
        initListener();
    }

    /**
     * 初始化录音按钮监听
     */
    private void initListener() {
        // setOnTouchListener replaces any earlier listener, so repeated initListener calls leave a
        // single handler. A gesture is tracked with recordingTouchAccepted: ACTION_DOWN sets it
        // from startHomeRecord, and MOVE, CANCEL and UP act only while it is true.
        fl_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
                // When detached the event is not consumed.
                if(mainTabActivity==null)return false;
                // The permission is checked on every event; without it each event is consumed and
                // the activity is asked for permission unless a request is already in progress.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Reset on every press so a refused press never reuses the previous
                            // gesture's acceptance.
                            recordingTouchAccepted = false;
                            // 转换过程中不允许按下录音
                            if (mainTabActivity.isConvertingVoice()) return true;
                            Log.d("MainFragment", "=== 录音按钮按下 ===");

                            // 检查用户是否已登录
                            if (MyApplication.mUserData == null) {
                                // The login hint toast is rate-limited, but the login screen opens
                                // on every press by a logged-out user.
                                Log.d("MainFragment", "用户未登录，跳转登录页面");
                                showLoginHintWithCooldown();
                                Intent intent = new Intent(getActivity(), SmsLoginActivity.class);
                                startActivity(intent);
                                return true;
                            }

                            // 检查免费机会
                            // VIP 或管理员不检查限制
                            boolean isVipOrAdmin = (MyApplication.mUserData.isVipActive() || MyApplication.mUserData.isAdmin);
                            Log.d("MainFragment", "用户状态: vip=" + MyApplication.mUserData.vip + ", isAdmin=" + MyApplication.mUserData.isAdmin + ", isVipOrAdmin=" + isVipOrAdmin);
                            // VIP or admin users skip the trial check entirely; others need an
                            // available free chance, and when none is left checkTrialLimit shows
                            // the unlock dialog and the press is swallowed.
                            if (!isVipOrAdmin) {
                                if (!checkTrialLimit()) {
                                    Log.d("MainFragment", "尚无可用变声机会，阻止录音");
                                    return true;
                                }
                            }

                            // 开始录音
                            Log.d("MainFragment", "开始录音...");
                            // A false return leaves the flag false, so the following MOVE and UP
                            // events return early without stopping or cancelling anything.
                            recordingTouchAccepted = mainTabActivity.startHomeRecord();
                            if (!recordingTouchAccepted) return true;
                            // Shrinks the button to 90% over 150 ms as press feedback; the release
                            // path scales it back to full size.
                            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
                            tvRecordStatus.setText("录音中…");
                            tvRecordStatus.setTextColor(getResources().getColor(R.color.voice_error));
                            break;
                        // Each move re-evaluates the finger position, so sliding out marks the
                        // recording for cancellation and sliding back in resumes it.
                        case MotionEvent.ACTION_MOVE:
                            if (!recordingTouchAccepted) return true;

                            // 检查滑动取消
                            if (isCancelled(view, motionEvent)) {
                                mainTabActivity.willCancelRecord();
                            } else {
                                mainTabActivity.continueRecord();
                            }
                            break;
                        // No break: a system cancel first marks the recording for cancellation and
                        // then falls through to the release path, which stops it.
                        case MotionEvent.ACTION_CANCEL:
                            if (recordingTouchAccepted) mainTabActivity.willCancelRecord();
                            // 继续执行松开逻辑
                        case MotionEvent.ACTION_UP:
                            if (!recordingTouchAccepted) return true;

                            // Cleared before stopping so a second UP or CANCEL for the same
                            // gesture is ignored.
                            recordingTouchAccepted = false;
                            Log.d("MainFragment", "=== 录音按钮松开 ===");
                            // isHere is set on the activity before stopping; stopRecord runs
                            // before destroyRecord.
                            mainTabActivity.isHere = true;

                            // 停止录音并变声
                            mainTabActivity.stopRecord();
                            mainTabActivity.destroyRecord();
                            view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                            tvRecordStatus.setText("按住录音");
                            tvRecordStatus.setTextColor(getResources().getColor(R.color.text_link));
                            // Refreshes the result buttons so they reflect the activity state
                            // right after stopping.
                            refreshResultActions();
                            break;
                    }
                } else {
                    // 没有录音权限
                    if (!mainTabActivity.isRequestingPermission) {
                        mainTabActivity.requestPermission();
                    }
                    return true;
                }
                // Returning false lets Button.onTouchEvent run too; as a clickable view it
                // consumes ACTION_DOWN, so later events of the gesture still reach this listener.
                return false;
            }
        });
    }

    /**
     * 录音取消判断：手指移出按钮左右边界或上移超过40像素
     */
    private boolean isCancelled(View view, MotionEvent motionEvent) {
        // Works in screen coordinates and cancels only on leaving sideways or moving more than 40
        // px above the top edge; moving below the button does not cancel. For a button at x=100,
        // y=1500 with width 200: rawX 90 or 310 cancels, rawY 1455 cancels (below 1460), rawY 1470
        // does not.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return motionEvent.getRawX() < location[0] ||
                motionEvent.getRawX() > location[0] + view.getWidth() ||
                motionEvent.getRawY() < location[1] - 40;
    }

    /**
     * Mirrors activity state into the send and play buttons, the record button's alpha and the
     * status area; with no activity every flag reads false, so send is disabled and play shows 播放,
     * disabled. It returns at once until initView has bound btnSendAgain.
     */
    public void refreshResultActions() {
        if (btnSendAgain == null) return;
        MainTabActivity activity = (MainTabActivity) getActivity();
        boolean canSend = activity != null && activity.canSendCurrentResult();
        boolean sending = activity != null && activity.isCurrentSendPending();
        boolean playing = activity != null && activity.isCurrentPlaybackActive();
        boolean paused = activity != null && activity.isCurrentPlaybackPaused();
        // While a send is pending the same button becomes a cancel button; enabling on canSend or
        // sending keeps cancel reachable even when a new send is not allowed.
        btnSendAgain.setText(sending ? "取消" : "发送");
        btnSendAgain.setContentDescription(sending ? "取消本次回放" : "发送当前变声结果");
        btnSendAgain.setEnabled(canSend || sending);
        btnSendAgain.setActivated(sending);
        btnSendAgain.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, sending ? R.drawable.ic_voice_cancel : R.drawable.ic_voice_send, 0, 0);
        // Tints the top icon with the text colour list, so the icon follows the same enabled and
        // activated colour states as the label.
        TextViewCompat.setCompoundDrawableTintList(
                btnSendAgain, btnSendAgain.getTextColors());
        if (btnPlayCurrent != null) {
            // Label priority is paused, then playing, then idle; paused and playing together give
            // 继续 with the play icon, selected and not activated.
            btnPlayCurrent.setText(paused ? "继续" : playing ? "暂停" : "播放");
            btnPlayCurrent.setContentDescription(paused ? "从暂停位置继续播放"
                    : playing ? "暂停当前音频" : "播放当前变声结果");
            btnPlayCurrent.setEnabled(playing || (activity != null && activity.canPlayCurrentResult()));
            btnPlayCurrent.setActivated(playing && !paused);
            btnPlayCurrent.setSelected(paused);
            btnPlayCurrent.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    playing && !paused ? R.drawable.ic_voice_pause : R.drawable.ic_voice_play,
                    0,
                    0);
            TextViewCompat.setCompoundDrawableTintList(
                    btnPlayCurrent, btnPlayCurrent.getTextColors());
        }
        if (fl_voice != null && activity != null) {
            // The dimmed record button matches the touch listener refusing presses while
            // converting.
            fl_voice.setAlpha(activity.isConvertingVoice() ? 0.5f : 1f);
        }
        View root = getView();
        // getView() is null during onCreateView and after the view is destroyed, so the status
        // area is skipped then.
        if (root != null && activity != null) {
            String feedback = activity.getHomeVoiceFeedback();
            TextView audioState = root.findViewById(R.id.home_audio_state);
            // The plain audio state and the feedback row are mutually exclusive: a non-null
            // feedback string hides the first and shows the second.
            audioState.setVisibility(feedback == null ? View.VISIBLE : View.GONE);
            // First match wins in paused, playing, sending, recording, ready, idle order; for
            // example, not playing and not sending while activity.isRecord is true shows 正在录音….
            audioState.setText(paused ? "已暂停，点击继续"
                    : playing ? "正在播放，点击暂停"
                    : sending ? "等待聊天录音，随时可取消"
                    : activity.isRecord ? "正在录音…"
                    : activity.canPlayCurrentResult() ? "音频已就绪，可试听或发送"
                    : "按住录音，生成变声音频");
            audioState.setTextColor(getResources().getColor(paused ? R.color.text_link
                    : playing ? R.color.voice_playing_text
                    : sending ? R.color.voice_waiting_text : R.color.voice_status_text));
            View feedbackRow = root.findViewById(R.id.home_voice_feedback);
            feedbackRow.setVisibility(feedback != null ? View.VISIBLE : View.GONE);
            // The role lock hint follows the same isConvertingVoice flag that blocks grid taps.
            root.findViewById(R.id.home_role_lock_hint)
                    .setVisibility(activity.isConvertingVoice() ? View.VISIBLE : View.GONE);
            // Error feedback marks the row activated and uses the error colour; busy feedback
            // marks it selected, uses the busy colour and shows the spinner; the retry link
            // appears whenever the activity reports a retry is possible.
            if (feedback != null) {
                boolean error = activity.isVoiceFeedbackError();
                feedbackRow.setActivated(error);
                feedbackRow.setSelected(activity.isVoiceFeedbackBusy());
                TextView status = root.findViewById(R.id.home_voice_status);
                status.setText(feedback);
                status.setTextColor(getResources().getColor(error
                        ? R.color.voice_feedback_error : R.color.voice_feedback_busy));
                TextView retry = root.findViewById(R.id.home_voice_retry);
                retry.setTextColor(getResources().getColor(R.color.voice_feedback_error));
                root.findViewById(R.id.home_voice_spinner)
                        .setVisibility(activity.isVoiceFeedbackBusy() ? View.VISIBLE : View.GONE);
                root.findViewById(R.id.home_voice_retry)
                        .setVisibility(activity.canRetryVoiceAction() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Flags every bean whose nick equals the given one and clears the rest, then redraws the whole
     * grid; it leaves mSelectBean untouched, and the argument must not be null.
     */
    public void refreshVoiceSelection(String nick) {
        if (adapter == null) return;
        for (MainBean bean : adapter.getData()) bean.setSelect(nick.equals(bean.getNick()));
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置所有列表项为非选中状态
     */
    private void setAllUnselect() {
        // Clears every select flag and hands the same list back to setNewData for a redraw; an
        // empty list returns without any refresh.
        List<MainBean> lists = adapter.getData(); // 获取Adapter中的数据
        if (lists.isEmpty()) return;
        for (int i = 0; i < lists.size(); i++) {
            MainBean item = lists.get(i);
            item.setSelect(false);
        }
        adapter.setNewData(lists); // 调用setNewData重新设置数据
    }

    /**
     * EventBus接收录音事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        // Delivered on the main thread; the work is in handleRecordEvent, which takes the activity
        // as a parameter.
        handleRecordEvent((MainTabActivity) getActivity(), event);
    }

    void handleRecordEvent(MainTabActivity activity, RecordEvent event) {
        // Events for another activity are dropped, and a success event is honoured only when its
        // url equals the current recordFile's absolute path; with recordFile at /a.aac, a late
        // success for /b.aac is ignored.
        if (activity == null || !event.belongsTo(activity)) return;
        // 成功事件只处理当前录音文件
        if (event.getType() == RecordEvent.RECORD_SUCCESS && (activity.recordFile == null || !activity.recordFile.getAbsolutePath().equals(event.getUrl()))) return;
        // RECORD_START and RECORD_FAILED disable saving, RECORD_SUCCESS enables it; any other type is only logged.
        switch (event.getType()) {
            case RecordEvent.RECORD_START:
                Log.d("MainFragment", "收到录音开始事件，禁用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                break;
            case RecordEvent.RECORD_SUCCESS:
                Log.d("MainFragment", "收到录音成功事件，启用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(true);
                    btnSave.setAlpha(1.0f);
                }
                // 只有当录音来源为首页时才自动触发变声，浮窗来源的录音由Activity处理
                if (!activity.isRecordingFromHome()) {
                    Log.d("MainFragment", "浮窗来源的录音由Activity处理自动变声");
                } else {
                    Log.d("MainFragment", "录音成功，检查变声条件: " +
                            "mSelectBean=" + (activity.mSelectBean != null ? activity.mSelectBean.getNick() : "null") +
                            ", recordFile=" + (activity.recordFile != null ? activity.recordFile.getAbsolutePath() : "null"));
                    // Home-recorded results are converted at once only if a role is selected and
                    // the recorded file still exists on disk; otherwise the save button is enabled
                    // but no conversion is requested.
                    if (activity.mSelectBean != null && activity.recordFile != null && activity.recordFile.exists()) {
                        Log.d("MainFragment", "条件满足，自动触发变声");
                        activity.requestRecord(); // 自动触发变声
                    }
                }
                break;
            case RecordEvent.RECORD_FAILED:
                Log.d("MainFragment", "收到录音失败事件，禁用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                // 录音失败后，不自动触发变声，等待用户重新录音
                break;
        }
        // Logged after the switch for every event that passed the filters, including types the
        // switch does not handle.
        Log.d("MainFragment", "收到RecordEvent: " + event.getType());
    }

    // ========== 悬浮窗相关逻辑 ==========
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 666, the one openFloatingWindow passes, is handled; resultCode is not
        // consulted because the permission is read again through Settings.canDrawOverlays. Below
        // API 23 nothing happens here.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FloatingWindow", "收到onActivityResult回调: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == 666) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    Log.d("FloatingWindow", "权限已授予，检查登录状态");

                    // 检查用户是否已登录
                    if (MyApplication.mUserData == null) {
                        // Even with the permission granted, a logged-out user gets the login
                        // screen and no window.
                        Log.d("FloatingWindow", "用户未登录，不显示悬浮窗");
                        showLoginHintWithCooldown();
                        Intent intent = new Intent(getContext(), SmsLoginActivity.class);
                        startActivity(intent);
                        return;
                    }

                    // 权限已授予，显示悬浮窗
                    MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
                    if (mainTabActivity != null) {
                        // 检查悬浮窗是否已存在，避免重复创建
                        if (mainTabActivity.isFloatingWindowShowing()) {
                            // An existing window is left as it is and only a toast appears,
                            // whereas openFloatingWindow resets a showing window.
                            Log.d("FloatingWindow", "悬浮窗已存在，不重复创建");
                            Toast.makeText(getContext(), "悬浮窗已经显示", Toast.LENGTH_SHORT).show();
                        } else {
                            // 悬浮窗不存在，调用创建方法
                            Log.d("FloatingWindow", "从权限回调中调用showFloatingWindow()");
                            mainTabActivity.showFloatingWindow();
                        }
                    } else {
                        Log.e("FloatingWindow", "onActivityResult中getActivity()返回null");
                    }
                } else {
                    Log.d("FloatingWindow", "权限未授予");
                    showFloatingPermissionHintWithCooldown();
                }
            }
        }
    }

    /**
     * A tap runs the full openFloatingWindow flow; a long press only calls resetFloatingWindow for
     * users who pass requireFloatingVip, and returns true so the tap handler does not also fire.
     */
    private void initFloatingWindowButton(View view) {
        Log.d("FloatingWindow", "初始化浮窗按钮");
        tvFloatingWindow = view.findViewById(R.id.btn_floating_window);

        tvFloatingWindow.setOnClickListener(v -> openFloatingWindow());
        tvFloatingWindow.setOnLongClickListener(v -> {
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null && activity.requireFloatingVip()) activity.resetFloatingWindow();
            return true;
        });

        Log.d("FloatingWindow", "浮窗按钮初始化完成");
    }

    /**
     * Checks run in order: requireFloatingVip first, then a showing window is reset instead of
     * recreated, then on API 23 and later the overlay permission either opens the settings screen
     * or the window is shown directly.
     */
    public void openFloatingWindow() {
        Log.d("FloatingWindow", "浮窗按钮被点击");
        MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
        if (mainTabActivity == null || !mainTabActivity.requireFloatingVip()) return;
        if (mainTabActivity.isFloatingWindowShowing()) {
            Log.d("FloatingWindow", "悬浮窗已存在，尝试重置");
            mainTabActivity.resetFloatingWindow();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("FloatingWindow-Debug", "=== 浮窗按钮被点击 ===");
            Log.d("FloatingWindow-Debug", "开始检查悬浮窗权限");

            if (!Settings.canDrawOverlays(getActivity())) {
                Log.d("FloatingWindow-Debug", "❌ 没有悬浮窗权限");
                Log.d("FloatingWindow-Debug", "⚠️ 即将跳转到权限授权页面（requestCode=666）");

                try {
                    // The package: URI makes the overlay settings open on this app's own entry;
                    // the rate-limited hint is shown right after launch.
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName())
                    );
                    // Started from the fragment, so the result returns to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, 666);
                    showFloatingPermissionHintWithCooldown();
                    Log.d("FloatingWindow-Debug", "✅ 已启动权限授权页面");
                } catch (Exception e) {
                    Log.e("FloatingWindow-Debug", "❌ 跳转到权限页面失败", e);
                    Toast.makeText(getContext(), "跳转到权限页面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d("FloatingWindow-Debug", "✅ 已有悬浮窗权限");
                Log.d("FloatingWindow-Debug", "⚠️ 即将调用 showFloatingWindow() - 这会创建Activity方式的悬浮窗（可拖动）");
                mainTabActivity.showFloatingWindow();
            }
        } else {
            Log.d("FloatingWindow-Debug", "Android版本低于M，直接显示悬浮窗");
            // Before API 23 the overlay permission is granted at install, so no check is made.
            mainTabActivity.showFloatingWindow();
        }
    }

    // ========== 文件保存和权限处理逻辑 ==========
    private void saveRecordingToPublicStorage(MainTabActivity mainTabActivity) {
        // Copies the activity's successFile into getFilesDir()/saved_recordings, which needs no
        // storage permission, then records the copy in VoiceHistoryManager. The name is 变声录音_
        // followed by a yyyyMMdd_HHmmss timestamp and the extension AudioFileFormat.detect finds;
        // two saves within the same second get the same name, and the second copy overwrites the
        // first file.
        Log.i("💾MainFragment", "📦📦📦 开始执行保存录音文件 📦📦📦");

        try {
            Log.d("💾MainFragment", "📁 获取源录音文件");
            File sourceFile = mainTabActivity.successFile;

            // A null or deleted result file aborts with a toast before any directory is created.
            if (sourceFile == null || !sourceFile.exists()) {
                Log.e("💾MainFragment", "❌ 源录音文件不存在");
                Log.e("💾MainFragment", "   sourceFile: " + (sourceFile != null ? sourceFile.getAbsolutePath() : "null"));
                Toast.makeText(getContext(), "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String newFileName = "变声录音_" + timestamp + AudioFileFormat.detect(sourceFile).extension;

            // 保存到应用私有目录（不需要权限）
            File appDir = new File(getContext().getFilesDir(), "saved_recordings");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            File targetFile = new File(appDir, newFileName);

            // 复制文件
            try {
                FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(targetFile);

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read reports the end of the stream.
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fis.close();
                fos.close();

                Log.i("💾MainFragment", "✅ 文件保存成功到内部存储: " + targetFile.getAbsolutePath());
                Toast.makeText(getContext(), "录音保存成功", Toast.LENGTH_SHORT).show();

                // 保存历史记录
                VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
                // The history entry points at the copy, not at successFile, so later history
                // actions operate on the copy.
                VoiceHistoryBean historyBean = new VoiceHistoryBean(newFileName, targetFile.getAbsolutePath(),"变声录音", System.currentTimeMillis());
                historyManager.addHistory(historyBean);
                return;

            } catch (IOException e) {
                Log.e("💾MainFragment", "❌ 保存失败: " + e.getMessage());
                Toast.makeText(getContext(), "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Any other failure, such as a null context, is logged with a generic toast.
            Log.e("💾MainFragment", "💥 保存过程异常: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), "保存过程出现异常", Toast.LENGTH_SHORT).show();
        }
    }

    // ========== 数据更新方法 ==========
    private void checkForUpdates() {
        // Refreshes in the background only when the cache is older than 30 minutes (1800000 ms); a
        // missing cache_time reads as 0 and always qualifies. A non-empty reply is stored as the
        // raw response string and replaces the grid data, without reselecting a role or updating
        // the floating window.
        try {
            SharedPreferences sp = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            long cacheTime = sp.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            // 如果缓存超过30分钟，则尝试在后台更新
            if ((currentTime - cacheTime) > 1800000) { // 30分钟
                Log.d("MainFragment", "缓存较旧，进行后台更新");

                EasyHttp.get("getVoiceList")
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                // 后台更新失败不提示用户，保持使用缓存数据
                                Log.d("MainFragment", "后台更新失败: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    Type type = new TypeToken<List<MainBean>>(){}.getType();
                                    List<MainBean> newVoiceList = new Gson().fromJson(response, type);

                                    if (newVoiceList!= null &&!newVoiceList.isEmpty()) {
                                        // 更新缓存
                                        cacheVoiceList(response);
                                        adapter.setNewData(newVoiceList);
                                        Log.d("MainFragment", "后台更新成功，数量: " + newVoiceList.size());
                                    }
                                } catch (Exception e) {
                                    Log.e("MainFragment", "后台更新解析失败: " + e.getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Log.e("MainFragment", "后台刷新失败: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1001 is the save-permission request; a grant runs the save, while a denial or an
        // empty result array, as when the request is interrupted, shows the permission toast.
        if (requestCode == 1001) { // 保存录音文件的权限请求
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
                if (mainTabActivity != null) saveRecordingToPublicStorage(mainTabActivity);
            } else Toast.makeText(getContext(), "需要存储权限才能保存录音文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置历史记录按钮点击事件
     */
    private void setupHistoryButtonListener() {
        Log.d("MainFragment", "设置历史记录按钮点击事件");
        if (btnHistory != null) {
            Log.d("MainFragment", "历史记录按钮不为空，设置点击监听器");
            // Each tap builds a fresh history dialog from the stored records.
            btnHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("MainFragment", "历史记录按钮被点击");
                    // 显示历史记录弹窗
                    showHistoryDialog();
                }
            });
        } else {
            Log.e("MainFragment", "历史记录按钮为空，无法设置点击监听器");
        }
    }

    /**
     * 设置保存按钮点击事件
     */
    private void setupSaveButtonListener() {
        Log.d("MainFragment", "设置保存按钮点击事件");
        if (btnSave != null) {
            Log.d("MainFragment", "保存按钮不为空，设置点击监听器");
            // The click goes through saveCurrentRecording, which repeats the enabled check before
            // saving.
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("MainFragment", "保存按钮被点击");
                    saveCurrentRecording();
                }
            });
        } else {
            Log.e("MainFragment", "保存按钮为空，无法设置点击监听器");
        }
    }

    /**
     * 保存当前录音文件
     */
    private void saveCurrentRecording() {
        // Gate order: activity present, button enabled, result file present, moderation passed;
        // only then is the file copied, and the button is disabled afterwards whatever the copy's
        // outcome, until the next RECORD_SUCCESS.
        MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
        if (mainTabActivity == null) {
            Log.e("MainFragment", "Activity为null，无法保存录音");
            Toast.makeText(getContext(), "保存失败：Activity不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // 再次检查按钮状态，确保只有启用时才能执行保存
        if (btnSave != null && !btnSave.isEnabled()) {
            Toast.makeText(getContext(), "请先录音后再保存", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mainTabActivity.successFile != null && mainTabActivity.successFile.exists()) {
            // A false result from AudioModerationChecker stops the save here; any message to the
            // user comes from that checker.
            if (!AudioModerationChecker.checkModerationStatus(mainTabActivity.isAudioModerationPassed, getContext())) {
                Log.w("MainFragment", "音频未通过审核，无法保存");
                return;
            }
            Log.d("MainFragment", "开始保存录音文件: " + mainTabActivity.successFile.getAbsolutePath());

            saveRecordingToPublicStorage(mainTabActivity);

            // 再次禁用保存按钮
            if (btnSave != null) {
                btnSave.setEnabled(false);
                btnSave.setAlpha(0.5f);
            }

            Log.d("MainFragment", "保存操作完成");
        } else {
            Log.w("MainFragment", "没有可保存的录音文件");
            Toast.makeText(getContext(), "请先录音后再保存", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示历史记录弹窗
     * 集成VoiceHistoryManager和VoiceHistoryAdapter实现历史记录功能
     */
    private void showHistoryDialog() {
        // Builds the history dialog from VoiceHistoryManager's current list and wires its actions;
        // the local adapter shadows the grid adapter field, and showInAppDialog is given a
        // callback that calls adapter.release() when the dialog goes away.
        Log.d("MainFragment", "显示历史记录弹窗");

        try {
            // 创建Dialog
            final Dialog dialog = new Dialog(getContext(), R.style.CustomDialogStyle);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_voice_history, null);
            dialog.setContentView(view);

            // 设置对话框布局参数
            if (dialog.getWindow() != null) {
                // Full width, height wrapping the content, centred on screen.
                dialog.getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
            }

            // 初始化组件
            RecyclerView rvHistory = view.findViewById(R.id.rv_history);
            LinearLayout llEmpty = view.findViewById(R.id.ll_empty);
            LinearLayout llLoading = view.findViewById(R.id.ll_loading);
            TextView tvHistoryCount = view.findViewById(R.id.tv_history_count);
            TextView tvClearAll = view.findViewById(R.id.tv_clear_all);
            ImageView ivClose = view.findViewById(R.id.iv_close);

            // 初始化历史记录管理器
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());

            // 设置RecyclerView
            rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));

            // 加载历史记录
            List<VoiceHistoryBean> historyList = historyManager.getHistoryList();
            VoiceHistoryAdapter adapter = new VoiceHistoryAdapter(getContext(), historyList);

            // 设置适配器
            rvHistory.setAdapter(adapter);

            // 设置适配器监听器，处理所有交互事件
            adapter.setOnItemActionListener(new VoiceHistoryAdapter.OnItemActionListener() {
                @Override
                public void onPlayClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "播放历史记录: " + item.getDisplayName());
                }

                @Override
                public void onDeleteClick(VoiceHistoryBean item, int position) {
                    // Deletion is confirmed in a separate dialog that receives the count label and
                    // empty view so it can refresh them afterwards.
                    Log.d("MainFragment", "删除历史记录: " + item.getDisplayName());
                    // 显示删除确认对话框
                    showDeleteConfirmDialog(item, position, adapter, historyManager, tvHistoryCount, llEmpty);
                }

                @Override
                public void onItemClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "点击历史记录: " + item.getDisplayName());
                }

                @Override
                public void onRecognizeTextClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "语音识别完成: " + item.getDisplayName() +
                            ", 识别文字: " + item.getRecognizedText());
                    // 保存识别后的文字
                    try {
                        // The recognised text is already on the item; updateHistory persists it,
                        // and false means no stored record matched.
                        if(historyManager.updateHistory(item)) {
                            Log.d("MainFragment", "语音识别结果已保存");
                        } else {
                            Log.w("MainFragment", "未找到要更新的历史记录");
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "保存语音识别结果失败", e);
                    }
                }

                @Override
                public void onSendToWechatClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "发送到微信: " + item.getDisplayName());
                    sendToWechat(item);
                }

                @Override
                public void onSendToQQClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "发送到QQ: " + item.getDisplayName());
                    sendToQQ(item);
                }

                @Override
                public void onRenameClick(VoiceHistoryBean item, int position) {
                    Log.d("MainFragment", "保存重命名: " + item.getDisplayName());
                    // 保存重命名后的数据
                    try {
                        // After a successful update the list is reloaded from the manager, so the
                        // adapter shows the stored state.
                        if(historyManager.updateHistory(item)) {
                            // 更新列表和UI
                            List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                            adapter.updateData(updatedList);
                            Toast.makeText(getContext(), "重命名成功", Toast.LENGTH_SHORT).show();
                            Log.d("MainFragment", "重命名成功: " + item.getDisplayName());
                        } else {
                            Toast.makeText(getContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "重命名失败", e);
                        Toast.makeText(getContext(), "重命名失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // 更新UI显示
            updateHistoryUI(historyList, llEmpty, tvHistoryCount);

            // 设置关闭按钮点击事件
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 停止播放
                    adapter.stopPlaying();
                    // Playback is stopped before dismissing; the release callback given to
                    // showInAppDialog frees the adapter's player.
                    dialog.dismiss();
                }
            });

            // 设置清空按钮点击事件
            tvClearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing goes through a confirmation dialog that gets the count label and
                    // empty view to reset them.
                    showClearAllConfirmDialog(historyManager, adapter, tvHistoryCount, llEmpty);
                }
            });

            // 显示对话框，并在消失时释放播放资源
            ((MainTabActivity) getActivity()).showInAppDialog(dialog, di -> adapter.release());

        } catch (Exception e) {
            Log.e("MainFragment", "显示历史记录弹窗失败", e);
            Toast.makeText(getContext(), "显示历史记录失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新历史记录UI显示
     */
    private void updateHistoryUI(List<VoiceHistoryBean> historyList, LinearLayout llEmpty, TextView tvHistoryCount) {
        // For example, three records show 共3条记录 with the empty view hidden; the list itself is
        // never hidden here and the loading view is not touched.
        if (historyList.isEmpty()) {
            llEmpty.setVisibility(View.VISIBLE);
            tvHistoryCount.setText("共0条记录");
        } else {
            llEmpty.setVisibility(View.GONE);
            tvHistoryCount.setText("共" + historyList.size() + "条记录");
        }
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog(final VoiceHistoryBean item, final int position,
                                         final VoiceHistoryAdapter adapter,
                                         final VoiceHistoryManager historyManager,
                                         final TextView tvHistoryCount,
                                         final LinearLayout llEmpty) {
        // Deletes by item id, then reloads the whole list from the manager instead of removing the
        // row at position, which is only logged.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("确认删除")
                .setMessage("是否删除录音：" + item.getDisplayName() + "？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Log.d("MainFragment", "开始删除历史记录: " + item.getDisplayName() + ", position: " + position);
                            boolean deleteResult = historyManager.deleteHistory(item.getId());
                            if (deleteResult) {
                                Log.d("MainFragment", "数据删除成功");
                                List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                                adapter.updateData(updatedList);
                                updateHistoryUI(updatedList, llEmpty, tvHistoryCount);
                                Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                Log.d("MainFragment", "历史记录删除完成，剩余: " + updatedList.size() + " 条");
                            } else {
                                Log.e("MainFragment", "数据删除失败");
                                Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "删除历史记录时发生异常: " + e.getMessage(), e);
                            Toast.makeText(getContext(), "删除失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        ((MainTabActivity) getActivity()).showInAppDialog(dialog);
    }

    /**
     * 显示清空所有记录确认对话框
     */
    private void showClearAllConfirmDialog(final VoiceHistoryManager historyManager,
                                           final VoiceHistoryAdapter adapter,
                                           final TextView tvHistoryCount,
                                           final LinearLayout llEmpty) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("确认清空")
                .setMessage("是否清空所有历史记录？此操作不可恢复。")
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter gets a fresh empty list and the labels are reset without
                        // reading the manager again.
                        historyManager.clearAllHistory();
                        adapter.updateData(new ArrayList<VoiceHistoryBean>());
                        updateHistoryUI(new ArrayList<>(), llEmpty, tvHistoryCount);
                        Toast.makeText(getContext(), "已清空所有记录", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        ((MainTabActivity) getActivity()).showInAppDialog(dialog);
    }

    /**
     * 显示重命名对话框
     */
    private void showRenameDialog(final VoiceHistoryBean item, final int position,
                                  final VoiceHistoryAdapter adapter,
                                  final VoiceHistoryManager historyManager) {
        // 创建输入框
        final EditText editText = new EditText(getContext());
        // Prefilled with the current name and fully selected on focus so typing replaces it; the
        // padding is in raw pixels.
        editText.setText(item.getDisplayName());
        editText.setSelectAllOnFocus(true);
        editText.setSingleLine(true);
        editText.setPadding(50, 30, 50, 30);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("重命名")
                .setMessage("请输入新的名称")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or whitespace-only name is rejected with a toast; the dialog
                        // still closes because AlertDialog buttons dismiss it after the handler
                        // runs.
                        String newName = editText.getText().toString().trim();
                        if (newName.isEmpty()) {
                            Toast.makeText(getContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // The new name is set on the item before persisting, so a failed
                            // update leaves the in-memory item renamed.
                            item.setDisplayName(newName);
                            if (historyManager.updateHistory(item)) {
                                List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                                adapter.updateData(updatedList);
                                Toast.makeText(getContext(), "重命名成功", Toast.LENGTH_SHORT).show();
                                Log.d("MainFragment", "重命名成功: " + newName);
                            } else {
                                Toast.makeText(getContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "重命名失败", e);
                            Toast.makeText(getContext(), "重命名失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        ((MainTabActivity) getActivity()).showInAppDialog(dialog);

        // 自动弹出键盘
        editText.requestFocus();
        // Delayed by 200 ms so the keyboard is requested after the dialog window has been shown
        // and focused.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }
    /* ========== 保存到历史记录 ========== */

    /**
     * 保存录音到历史记录
     */
    private void saveToHistory(String filePath, String fileName, MainTabActivity mainTabActivity) {
        // Records an existing file in history with its size, a duration of 0 and a voice type
        // taken from the selected role's name, else from the voice_settings preference, else 原音. A
        // file that does not exist is only logged.
        try {
            Log.i("💾MainFragment", "📁 开始保存历史记录");
            Log.i("💾MainFragment", "📄 文件名: " + fileName);
            Log.i("💾MainFragment", "📍 文件路径: " + filePath);

            // 验证文件是否存在
            File audioFile = new File(filePath);
            if (!audioFile.exists()) {
                Log.e("💾MainFragment", "❌ 文件不存在: " + filePath);
                return;
            }

            Log.d("💾MainFragment", "📏 文件大小: " + audioFile.length() + " bytes");

            // 获取变声类型
            String voiceType = "原音";
            try {
                if (null != mainTabActivity && null != mainTabActivity.mSelectBean) {
                    voiceType = mainTabActivity.mSelectBean.getName();
                } else if (getContext() != null) {
                    // 从SharedPreferences获取
                    SharedPreferences sp = getContext().getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
                    voiceType = sp.getString("current_voice_type", "原音");
                }
                Log.d("💾MainFragment", "🎭 变声类型: " + voiceType);
            } catch (Exception e) {
                Log.e("💾MainFragment", "❌ 获取变声类型失败: " + e.getMessage());
            }

            // 创建历史记录Bean
            VoiceHistoryBean historyBean = new VoiceHistoryBean(
                    fileName,  // 文件名作为显示名称
                    filePath,  // 文件路径
                    voiceType, // 变声类型
                    System.currentTimeMillis()  // 创建时间
            );

            historyBean.setFileSize(audioFile.length());  // 设置文件大小
            historyBean.setDuration(0);  // 时长

            // 保存历史记录
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
            historyManager.addHistory(historyBean);

            Log.i("💾MainFragment", "✅ 历史记录保存成功");
            Log.i("💾MainFragment", "📊 保存信息汇总:");
            Log.i("💾MainFragment", "   📄 文件: " + fileName);
            Log.i("💾MainFragment", "   🎭 类型: " + voiceType);
            Log.i("💾MainFragment", "   📏 大小: " + historyBean.getFormattedFileSize());

        } catch (Exception e) {
            Log.e("💾MainFragment", "❌ 保存历史记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * 设置默认选中的变声
     * 优先级：已保存选择 > 列表中已选中项 > 默认角色 > 第一个
     */
    private void setDefaultSelectedVoice(List<MainBean> voiceList) {
        // Priority: the role already in mSelectBean if its nick is in the new list, then any bean
        // already flagged, then the bean with nick adxj and name 韵儿, then the first. For example,
        // with mSelectBean nick b and a list a, b, c, bean b alone is flagged and replaces
        // mSelectBean.
        if (voiceList == null || voiceList.isEmpty()) {
            return;
        }

        MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
        if (mainTabActivity == null) {
            return;
        }

        // 检查是否已有选中的变声
        if (mainTabActivity.mSelectBean != null) {
            String currentNick = mainTabActivity.mSelectBean.getNick();
            // 查找并选中对应的变声
            for (MainBean bean : voiceList) {
                // Matching by nick rather than identity is needed because each Gson parse creates
                // new bean objects; mSelectBean is swapped for the list's own bean so later flag
                // edits reach the grid.
                if (currentNick.equals(bean.getNick())) {
                    // 更新所有变声的选中状态
                    for (MainBean b : voiceList) {
                        b.setSelect(b == bean);
                    }
                    mainTabActivity.mSelectBean = bean;
                    return;
                }
            }
        }

        // 列表中已有选中项则直接使用
        MainBean defaultVoice = null;
        for (MainBean bean : voiceList) {
            // The first flagged bean becomes mSelectBean, and the other flags are left as they
            // are.
            if (bean.isSelect()) {
                mainTabActivity.mSelectBean = bean;
                return;
            }
        }

        // 查找默认角色
        for (MainBean bean : voiceList) {
            if ("adxj".equals(bean.getNick()) && "韵儿".equals(bean.getName())) {
                defaultVoice = bean;
                break;
            }
        }

        // Only this path and the first-item fallback set a flag themselves; the earlier paths
        // reuse existing or matched flags.
        if (defaultVoice != null) {
            defaultVoice.setSelect(true);
            mainTabActivity.mSelectBean = defaultVoice;
            Log.d("MainFragment", "设置默认选中角色: " + defaultVoice.getName() + " (nick: " + defaultVoice.getNick() + ")");
        } else {
            // 如果没有默认角色，则选中第一个
            voiceList.get(0).setSelect(true);
            mainTabActivity.mSelectBean = voiceList.get(0);
            Log.d("MainFragment", "设置默认选中角色: " + voiceList.get(0).getName() + " (nick: " + voiceList.get(0).getNick() + ")");
        }
    }


    // ========== 发送到微信功能 ==========
    /**
     * 发送历史记录到微信
     */
    private void sendToWechat(VoiceHistoryBean item) {
        // Points the activity's audioFocusHandler at this history file for one use and calls
        // setNotMe(false), then opens the chat app through tryOpenApp; a missing file stops before
        // anything changes. The toast text depends only on whether the app opened.
        try {
            Log.d("MainFragment", "开始发送历史记录到微信: " + item.getDisplayName());

            // 验证文件存在性
            File audioFile = new File(item.getFilePath());
            if (!audioFile.exists()) {
                Toast.makeText(getContext(), "音频文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例
            MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
            if (mainTabActivity != null) {
                if (mainTabActivity.audioFocusHandler != null) {
                    // 将历史记录文件路径设置为一次性播放源
                    mainTabActivity.audioFocusHandler.setRecordFileOneTime(item.getFilePath());
                    mainTabActivity.audioFocusHandler.setNotMe(false);
                    Log.d("MainFragment", "已将历史记录文件设置到AudioFocusHandler（一次性模式）: " + item.getFilePath());
                }

                // 打开微信
                String wechatPkg = "com.tencent.mm";
                if (mainTabActivity.tryOpenApp(wechatPkg, "微信")) {
                    Toast.makeText(getContext(), "请在微信中按住说话发送语音", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "发送到微信失败", e);
            Toast.makeText(getContext(), "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ========== 发送到QQ功能 ==========
    /**
     * 发送历史记录到QQ，依次尝试多个QQ包名
     */
    private void sendToQQ(VoiceHistoryBean item) {
        // Same preparation as sendToWechat, then tries each package in array order and stops at
        // the first one tryOpenApp opens; the install toast appears only when none opens.
        try {
            Log.d("MainFragment", "开始发送历史记录到QQ: " + item.getDisplayName());

            // 验证文件存在性
            File audioFile = new File(item.getFilePath());
            if (!audioFile.exists()) {
                Toast.makeText(getContext(), "音频文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例
            MainTabActivity mainTabActivity = (MainTabActivity) getActivity();
            if (mainTabActivity != null) {
                if (mainTabActivity.audioFocusHandler != null) {
                    mainTabActivity.audioFocusHandler.setRecordFileOneTime(item.getFilePath());
                    mainTabActivity.audioFocusHandler.setNotMe(false);
                    Log.d("MainFragment", "已将历史记录文件设置到AudioFocusHandler（一次性模式）: " + item.getFilePath());
                }

                // 尝试打开 QQ 包名
                String[] qqPackages = {
                        "com.tencent.mobileqq",
                        "com.tencent.qqlite",
                        "com.tencent.tim",
                        "com.tencent.qq",
                        "com.tencent.qqmusic",
                        "com.tencent.mobileqqi"
                };
                boolean opened = false;
                for (String pkg : qqPackages) {
                    if (mainTabActivity.tryOpenApp(pkg, "QQ")) {
                        Toast.makeText(getContext(), "请在QQ中按住说话发送语音", Toast.LENGTH_LONG).show();
                        opened = true;
                        break;
                    }
                }
                if (!opened) {
                    Toast.makeText(getContext(), "未安装QQ，请先安装QQ应用", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "发送到QQ失败", e);
            Toast.makeText(getContext(), "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hidden for VIP or admin users. Otherwise the first matching text wins: logged out, chances
     * left, chance already claimed, or the unlock offer; a logged-in user with 0 available who has
     * not claimed sees the unlock text in the error colour. Logged-out users keep the primary
     * colour whatever the count.
     */
    private void updateTrialCountDisplay() {
        if (tvTrialCount == null || getContext() == null) return;

        boolean isVipOrAdmin = MyApplication.mUserData != null &&
                (MyApplication.mUserData.isVipActive() || MyApplication.mUserData.isAdmin);

        tvTrialCount.setVisibility(isVipOrAdmin ? View.GONE : View.VISIBLE);
        if (isVipOrAdmin) return;

        int available = ReviewUnlockManager.availableCount(getContext());
        boolean usedUp = ReviewUnlockManager.hasClaimed(getContext());
        tvTrialCount.setText(
                MyApplication.mUserData == null ? "登录后可免费体验1次变声"
                        : available > 0 ? "免费变声：剩余" + available + "次"
                        : usedUp ? "免费机会已使用，开通VIP继续变声"
                        : "访问市场再解锁1次变声"
        );
        tvTrialCount.setTextColor(ContextCompat.getColor(
                getContext(), available <= 0 && MyApplication.mUserData != null
                        ? R.color.text_error : R.color.text_primary));
    }

    /**
     * 检查免费机会限制
     *
     * @return true表示还有可用的免费机会，false表示没有（并弹出解锁提示）
     */
    private boolean checkTrialLimit() {
        // True as soon as a chance is available; otherwise the unlock dialog is shown with
        // updateTrialCountDisplay as its callback so the label can change afterwards, and the
        // press is refused.
        if (getContext() == null) return false;
        if (ReviewUnlockManager.hasAvailable(getContext())) return true;
        if (getActivity() != null) ReviewUnlockManager.showUnlockDialog(
                getActivity(), this::updateTrialCountDisplay);
        return false;
    }

    /**
     * 刷新试用次数显示
     */
    public void refreshTrialCountDisplay() {
        // Public entry that lets other screens refresh the trial label.
        updateTrialCountDisplay();
    }

    private void showLoginHintWithCooldown() {
        if (getContext() == null) return;
        // checkAndMark decides per key: when it returns true the toast appears, otherwise the hint
        // is skipped; the login and floating-permission hints use separate keys, so each cools
        // down independently.
        if (DialogCooldownManager.checkAndMark(getContext(), "login_hint")) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MainFragment", "登录提示在冷却中，跳过显示");
        }
    }

    private void showFloatingPermissionHintWithCooldown() {
        if (getContext() == null) return;
        if (DialogCooldownManager.checkAndMark(getContext(), "floating_permission")) {
            Toast.makeText(getContext(), "需要授予悬浮窗权限", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MainFragment", "悬浮窗权限提示在冷却中，跳过显示");
        }
    }
}
