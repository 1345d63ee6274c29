package com.example.zuizhongban.flow;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.ApiCompatHelper;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.FloatingVoiceCarousel;
import com.example.zuizhongban.util.Toast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating voice window over other apps. It only shows controls: every action is a command
 * broadcast to MainTabActivity, which records, converts, plays and sends, and which broadcasts its
 * state back.
 */
public class FloatingWindowService extends Service {
    public static final String ACTION_SHOW = "com.example.zuizhongban.floating.SHOW";
    public static final String ACTION_RESET = "com.example.zuizhongban.floating.RESET";
    public static final String ACTION_HIDE = "com.example.zuizhongban.floating.HIDE";
    public static final String ACTION_BLOCK = "com.example.zuizhongban.floating.BLOCK";
    public static final String ACTION_UNBLOCK = "com.example.zuizhongban.floating.UNBLOCK";
    public static final String ACTION_ROLES = "com.example.zuizhongban.floating.ROLES";
    public static final String ACTION_COMMAND = "com.example.zuizhongban.floating.COMMAND";
    public static final String ACTION_STATE = "com.example.zuizhongban.floating.STATE";
    public static final String EXTRA_ROLES = "roles";
    public static final String EXTRA_COMMAND = "command";

    private static boolean showing;

    private final List<MainBean> roles = new ArrayList<>();
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View window;
    private MainAdapter adapter;
    private Intent state = new Intent(ACTION_STATE);
    // wanted: the user opened the window; blocked: the purchase page is on screen.
    private boolean wanted;
    private boolean blocked;
    private boolean recordTouch;
    private boolean recordCancelling;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            state = intent;
            render();
        }
    };

    /** Whether the window is on screen now. */
    public static boolean isShowing() {
        return showing;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompatHelper.registerReceiver(this, stateReceiver, filter,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
        } else {
            registerReceiver(stateReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // The activity sends its state along with each request, as in its state broadcasts.
        if (intent != null && intent.hasExtra("status")) state = intent;
        if (intent != null && intent.hasExtra(EXTRA_ROLES)) setRoles(intent.getStringExtra(EXTRA_ROLES));
        if (ACTION_SHOW.equals(action)) {
            wanted = true;
            attach();
        } else if (ACTION_RESET.equals(action)) {
            wanted = true;
            resetPosition();
            attach();
        } else if (ACTION_HIDE.equals(action)) {
            close();
        } else if (ACTION_BLOCK.equals(action)) {
            // Blocked while showing, or asked to show while the purchase page is up: it shows once unblocked.
            wanted = true;
            blocked = true;
            detach();
        } else if (ACTION_UNBLOCK.equals(action)) {
            blocked = false;
            attach();
        }
        if (!wanted) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        detach();
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    private void setRoles(String json) {
        List<MainBean> list = json == null ? null
                : new Gson().<List<MainBean>>fromJson(json, new TypeToken<List<MainBean>>() {}.getType());
        roles.clear();
        if (list != null) roles.addAll(FloatingVoiceCarousel.orderedRoles(list));
        render();
    }

    private void attach() {
        if (!wanted || blocked || showing) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show();
            wanted = false;
            return;
        }
        if (window == null) window = createWindow();
        if (params == null) resetPosition();
        windowManager.addView(window, params);
        showing = true;
        render();
    }

    private void detach() {
        if (!showing) return;
        windowManager.removeView(window);
        showing = false;
    }

    private void close() {
        wanted = false;
        detach();
        stopSelf();
    }

    private void resetPosition() {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The layout's root width is dropped by inflating without a parent: it is given here.
        params = new WindowManager.LayoutParams(dp(288), WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = dp(16);
        params.y = dp(120);
        if (showing) windowManager.updateViewLayout(window, params);
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createWindow() {
        View root = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                .inflate(R.layout.layout_floating_window, null);
        RecyclerView rv = root.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new MainAdapter(R.layout.item_flow_main, roles);
        adapter.setOnItemClickListener((a, v, position) -> selectRole(position));
        rv.setAdapter(adapter);
        FloatingVoiceCarousel.bind(root);

        root.setOnTouchListener(new DragListener());
        root.findViewById(R.id.tv_record).setOnTouchListener(this::onRecordTouch);
        root.findViewById(R.id.tv_player).setOnClickListener(v -> command("play", null));
        root.findViewById(R.id.tv_send).setOnClickListener(v -> command("send", null));
        root.findViewById(R.id.tv_floating_retry).setOnClickListener(v -> command("retry", null));
        root.findViewById(R.id.tv_reset).setOnClickListener(v -> resetPosition());
        root.findViewById(R.id.iv_shut).setOnClickListener(v -> close());
        return root;
    }

    private void selectRole(int position) {
        if (flag("busy") || flag("recording") || position < 0 || position >= roles.size()) return;
        String nick = roles.get(position).getNick();
        markSelected(nick);
        adapter.notifyDataSetChanged();
        command("select_role", nick);
    }

    private void markSelected(String nick) {
        for (MainBean role : roles) role.setSelect(nick.equals(role.getNick()));
    }

    /** Hold to record; sliding off the button (or 40 px above it) arms the cancel, sliding back resumes. */
    private boolean onRecordTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordTouch = !flag("busy");
                recordCancelling = false;
                if (recordTouch) command("record_start", null);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!recordTouch) return true;
                boolean out = e.getX() < 0 || e.getX() > v.getWidth() || e.getY() < -40;
                if (out != recordCancelling) {
                    recordCancelling = out;
                    command(out ? "record_cancel" : "record_continue", null);
                    render();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recordTouch && !recordCancelling) command("record_cancel", null);
                // falls through: the recorder is stopped once the gesture ends either way
            case MotionEvent.ACTION_UP:
                if (!recordTouch) return true;
                recordTouch = false;
                recordCancelling = false;
                command("record_stop", null);
                return true;
            default:
                return true;
        }
    }

    private void command(String command, String nick) {
        Intent intent = new Intent(ACTION_COMMAND).setPackage(getPackageName()).putExtra(EXTRA_COMMAND, command);
        if (nick != null) intent.putExtra("nick", nick);
        sendBroadcast(intent);
    }

    private boolean flag(String name) {
        return state.getBooleanExtra(name, false);
    }

    /** Draws the last state broadcast by the activity. */
    private void render() {
        if (window == null) return;
        String nick = state.getStringExtra("nick");
        if (nick != null) markSelected(nick);
        adapter.notifyDataSetChanged();

        boolean busy = flag("busy"), error = flag("error"), recording = flag("recording");
        boolean playing = flag("playing"), paused = flag("paused"), pending = flag("send_pending");
        String status = state.getStringExtra("status");
        TextView statusView = window.findViewById(R.id.tv_floating_status);
        statusView.setText(status);
        statusView.setTextColor(ContextCompat.getColor(this, error ? R.color.voice_feedback_error
                : busy ? R.color.voice_feedback_busy : R.color.voice_status_text));
        window.findViewById(R.id.floating_voice_feedback)
                .setVisibility(TextUtils.isEmpty(status) && !busy ? View.GONE : View.VISIBLE);
        window.findViewById(R.id.floating_voice_spinner).setVisibility(busy ? View.VISIBLE : View.GONE);
        window.findViewById(R.id.tv_floating_retry).setVisibility(flag("can_retry") ? View.VISIBLE : View.GONE);

        TextView record = window.findViewById(R.id.tv_record);
        record.setText(busy ? "变声中…" : !recording ? "按住 录音" : recordCancelling ? "松开 取消" : "松开 变声");
        record.setEnabled(!busy);
        window.findViewById(R.id.iv_record_bg).setSelected(recording);

        TextView play = window.findViewById(R.id.tv_player);
        play.setText(playing && !paused ? "暂停" : paused ? "继续" : "播放");
        play.setEnabled(flag("can_play") || playing || paused);
        TextView send = window.findViewById(R.id.tv_send);
        send.setText(pending ? "取消" : "发送");
        send.setEnabled(pending || (flag("can_play") && !busy && !recording));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Moves the window with a finger on any part that is not a control. */
    private final class DragListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private int startX;
        private int startY;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = e.getRawX();
                downY = e.getRawY();
                startX = params.x;
                startY = params.y;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && showing) {
                params.x = startX + Math.round(e.getRawX() - downX);
                params.y = startY + Math.round(e.getRawY() - downY);
                windowManager.updateViewLayout(window, params);
            }
            return true;
        }
    }
}
